/*
 * Builds the about preference screen from an XML resource and wires its entries: email, a fixed
 * version summary, subscription, store review and update, sharing and a privacy-policy link. The
 * subscription summary is set once at creation from Common's static biller and licence fields. The
 * click listeners read those fields again each time they are clicked.
 */
package quadavex.parsicalendar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.text.SimpleDateFormat;

public class AboutFragment extends PreferenceFragmentCompat {

	private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		addPreferencesFromResource(R.xml.about);

		final Preference btnEmail = getPreferenceManager().findPreference("pref_about_dev_email");

		if (btnEmail != null) {

			btnEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {

					// The recipient is the entry's own summary text, so changing that summary in
					// the XML changes where the email goes.
					String email = btnEmail.getSummary().toString();

					// Whatever the email helper returns becomes the click's handled flag.
					return Common.sendEmailActivity(getActivity(), email, "");
				}
			});
		}

		// The version shown is a literal here, so it has to be edited by hand to change.
		getPreferenceManager().findPreference("pref_about_app_version").setSummary("3.5.0");

		Preference btnSubscribe = getPreferenceManager().findPreference("pref_about_app_subscription");

		// Only the "quadavex" biller shows an expiry line. "dd MMMM yyyy" gives a two-digit day, the
		// full month name and a four-digit year.
		if (Common.Biller.equalsIgnoreCase("quadavex")) {

			SimpleDateFormat dateformat = new SimpleDateFormat("dd MMMM yyyy");

			// The licence flag only picks the wording; both branches format the same expiry date,
			// so a lapsed licence shows its past end date.
			if (Common.IsLicensed) {

				btnSubscribe.setSummary("Your subscription will end on " + dateformat.format(Common.LicenseExpiry));

			} else {

				btnSubscribe.setSummary("Your subscription ended on " + dateformat.format(Common.LicenseExpiry));
			}
		}

		if (btnSubscribe != null) {

			btnSubscribe.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {

					// The Google biller opens the store's subscription page. Any other biller
					// opens a prefilled renewal email, but only while unlicensed. A licensed user
					// of another biller sees nothing happen on click.
					if (Common.Biller.equalsIgnoreCase("google")) {

						getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://play.google.com/store/account/subscriptions")));

					} else {

						if (!Common.IsLicensed) {

							Common.sendEmailActivity(getActivity(),
									getResources().getString(R.string.email),
									getResources().getString(R.string.renewal_email));
						}
					}

					// Every branch reports the click as handled.
					return true;
				}
			});
		}

		Preference btnReview = getPreferenceManager().findPreference("pref_about_app_review");

		if (btnReview != null) {

			btnReview.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {

					openStorePage();

					return true;
				}
			});
		}

		Preference btnUpdate = getPreferenceManager().findPreference("pref_about_app_update");

		if (btnUpdate != null) {

			btnUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {

					openStorePage();

					return true;
				}
			});
		}

		Preference btnShare = getPreferenceManager().findPreference("pref_about_app_share");

		if (btnShare != null) {

			btnShare.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {

					Common.shareTheApp(getActivity());

					return true;
				}
			});
		}

		Preference btnPrivacyPolicy = getPreferenceManager().findPreference("pref_about_app_privacy_policy");

		if (btnPrivacyPolicy != null) {

			btnPrivacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {

					getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("https://www.app-site.example/privacypolicy.html")));

					return true;
				}
			});
		}
	}

	/**
	 * Review and update both open the same store page for this package. The market scheme needs an
	 * app that handles it; without one the user is told so.
	 */
	private void openStorePage() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ getActivity().getPackageName())));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "No app can open the store page", Toast.LENGTH_SHORT).show();
		}
	}
}
