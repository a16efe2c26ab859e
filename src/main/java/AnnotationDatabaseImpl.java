import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

/**
 * A database of all the injection points defined in this project.
 *
 */
public class AnnotationDatabaseImpl extends AnnotationDatabase {
    /**
	*	Fill maps that contains class names associated to a set of field names of views or inject by annotations.
	*/
	public void fillAnnotationClassesAndFieldsNames(HashMap<String,Map<String,Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {
		// The three locals are reassigned for each annotation and each class below; no state is
		// kept between calls, so every result ends up in the map the caller passes in.
		String annotationClassName;

		// Points at the inner map for the annotation being filled, keyed by fully qualified class
		// name. It is the same object held by the caller's outer map, so puts on it are visible to
		// the caller at once.
		Map<String,Set<String>> mapClassWithInjectionNameToFieldSet;
		// Replaced by a fresh set before each class, so every class key in this method ends up
		// owning a distinct set object. Reusing one set would leak later field names into earlier
		// classes.
		Set<String> fieldNameSet;
			
		// Start map classes with InjectView

		annotationClassName = "roboguice.inject.InjectView";
	
		// Get-or-create: if the caller's map already holds an entry for this annotation, that
		// inner map is reused and the class entries below are added to it. A new inner map is made
		// only when the lookup returns null. Calling this method twice on one map therefore keeps
		// one inner map per annotation rather than replacing it.
		mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
		if (mapClassWithInjectionNameToFieldSet == null) {
			mapClassWithInjectionNameToFieldSet = new HashMap<String,Set<String>>();
			// The new inner map is registered before it is filled. This works because the outer
			// map keeps the reference, so the puts below still reach the caller.
			mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName, mapClassWithInjectionNameToFieldSet);	
		}
		// Start list of class 'id.telepon.android.profile.ProfileContactFragmentView'
		
		fieldNameSet = new HashSet<String>();
		
			// HashSet keeps no order and drops repeats, so the order of the add calls carries no
			// meaning. Adding the same field name twice to one class would leave a single entry.
			fieldNameSet.add("_sendEmail");
			
			fieldNameSet.add("_call");
			
		// Map.put replaces any set already stored for this class under this annotation, so entries
		// merge per class rather than per field. A set the caller had put in beforehand for this
		// class would be dropped, not extended.
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.ProfileContactFragmentView", fieldNameSet);
			
		// Start list of class 'id.telepon.android.lock.LockScreenActivity'
		
		fieldNameSet = new HashSet<String>();
		
			// No class here is given an empty set. A class with nothing under an annotation is
			// simply absent from that annotation's inner map, as LockScreenActivity is absent from
			// the Inject map below.
			fieldNameSet.add("btnUnlock");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.lock.LockScreenActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.profile.ProfileExpertiseFragmentView'
		
		fieldNameSet = new HashSet<String>();
		
			// _years_of_experience and _expertise also appear under ProfessionalProfileFragment
			// further down. Because each class gets its own set, the same field name in two
			// classes gives two independent entries, not a shared one.
			fieldNameSet.add("_years_of_experience");
			
			fieldNameSet.add("_expertise");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.ProfileExpertiseFragmentView", fieldNameSet);
			
		// Start list of class 'id.telepon.android.profile.BasicProfileFragment'
		
		fieldNameSet = new HashSet<String>();
		
			// BasicProfileFragment has seven view fields here and one more, preferences, under the
			// Inject annotation below. The two lists live in different inner maps, so the later
			// put for the same class name does not overwrite this one.
			fieldNameSet.add("_email_address");
			
			fieldNameSet.add("_full_name");
			
			fieldNameSet.add("_photo_picker");
			
			fieldNameSet.add("_progress");
			
			fieldNameSet.add("_description");
			
			fieldNameSet.add("_location");
			
			fieldNameSet.add("_about");
			
		// Class names are plain strings stored as written. Nothing here checks that a name refers
		// to a real class, so a misspelled name would be kept unchanged.
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.BasicProfileFragment", fieldNameSet);
			
		// Start list of class 'id.telepon.android.profile.ShareProfileActivity'
		
		fieldNameSet = new HashSet<String>();
		
			// ShareProfileActivity gets nine view fields here. It is listed again under Inject
			// with googleApiManager and preferences, giving eleven field names across the two
			// annotations.
			fieldNameSet.add("txtBeam");
			
			fieldNameSet.add("txtShowQr");
			
			fieldNameSet.add("profilePicture");
			
			fieldNameSet.add("rippleBackground");
			
			fieldNameSet.add("mRecyclerView");
			
			fieldNameSet.add("txtShare");
			
			fieldNameSet.add("txtProfileDescription");
			
			fieldNameSet.add("txtNearbyStatus");
			
			fieldNameSet.add("txtProfileName");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.ShareProfileActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.onboarding.InputCodeActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("progress");
			
			fieldNameSet.add("status");
			
			fieldNameSet.add("btnResend");
			
			fieldNameSet.add("pinView");
			
			fieldNameSet.add("viewSwitcher");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.onboarding.InputCodeActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.fragment.LookupFragment'
		
		fieldNameSet = new HashSet<String>();
		
			// performLookup also appears in BusinessCardFragment below. Field names are grouped
			// per class, so the two entries never collide.
			fieldNameSet.add("call");
			
			fieldNameSet.add("toolTipRelativeLayout");
			
			fieldNameSet.add("phoneNumber");
			
			fieldNameSet.add("createContact");
			
			fieldNameSet.add("performLookup");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.fragment.LookupFragment", fieldNameSet);
			
		// Start list of class 'id.telepon.android.onboarding.RegisterActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("txtInstruction");
			
			fieldNameSet.add("txtInput");
			
			fieldNameSet.add("countrySelector");
			
			fieldNameSet.add("txtLabel");
			
			fieldNameSet.add("spinCountry");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.onboarding.RegisterActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.profile.ProfessionalProfileFragment'
		
		fieldNameSet = new HashSet<String>();
		
			// ProfessionalProfileFragment holds six names. Three of them (_education, _graduation,
			// _major) repeat ProfileEducationFragmentView's set, and two repeat
			// ProfileExpertiseFragmentView's. The strings are duplicated rather than shared, so
			// changing one set leaves the others unchanged.
			fieldNameSet.add("_education");
			
			fieldNameSet.add("_years_of_experience");
			
			fieldNameSet.add("_expertise");
			
			fieldNameSet.add("_prof_title");
			
			fieldNameSet.add("_graduation");
			
			fieldNameSet.add("_major");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.ProfessionalProfileFragment", fieldNameSet);
			
		// Start list of class 'id.telepon.android.profile.ProfileEducationFragmentView'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("_education");
			
			fieldNameSet.add("_graduation");
			
			fieldNameSet.add("_major");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.ProfileEducationFragmentView", fieldNameSet);
			
		// Start list of class 'id.telepon.android.fragment.DashboardFragment'
		
		fieldNameSet = new HashSet<String>();
		
			// DashboardFragment has the largest view list, ten names. txtShare, profilePicture,
			// txtProfileDescription and txtProfileName also appear in ShareProfileActivity's set,
			// with each set holding its own copy.
			fieldNameSet.add("txtRate");
			
			fieldNameSet.add("txtEdit");
			
			fieldNameSet.add("profilePicture");
			
			fieldNameSet.add("scanQrCode");
			
			fieldNameSet.add("floatingActionMenu");
			
			fieldNameSet.add("scanAction");
			
			fieldNameSet.add("crdProfile");
			
			fieldNameSet.add("txtShare");
			
			fieldNameSet.add("txtProfileDescription");
			
			fieldNameSet.add("txtProfileName");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.fragment.DashboardFragment", fieldNameSet);
			
		// Start list of class 'id.telepon.android.profile.BackgroundProfileFragment'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("_background_picker");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.BackgroundProfileFragment", fieldNameSet);
			
		// Start list of class 'id.telepon.android.profile.ProfileAboutFragmentView'
		
		fieldNameSet = new HashSet<String>();
		
			// _about also appears in BasicProfileFragment. The nesting runs annotation, then
			// class, then field name, so the same field name under another class is a separate
			// leaf.
			fieldNameSet.add("_badge_card");
			
			fieldNameSet.add("_badge_list");
			
			fieldNameSet.add("_about");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.ProfileAboutFragmentView", fieldNameSet);
			
		// Start list of class 'id.telepon.android.profile.CreateProfileActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("pager");
			
			fieldNameSet.add("tabs");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.CreateProfileActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.scanner.ScanQrActivity'
		
		fieldNameSet = new HashSet<String>();
		
			// HashSet compares strings by exact, case-sensitive equality. mydecoderview is
			// therefore kept in lower case and would not match a differently cased name.
			fieldNameSet.add("mydecoderview");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.scanner.ScanQrActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.profile.ShowProfileQrActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("qrCode");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.ShowProfileQrActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.fragment.BusinessCardFragment'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("mGridView");
			
			fieldNameSet.add("searchQuery");
			
			fieldNameSet.add("performLookup");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.fragment.BusinessCardFragment", fieldNameSet);
			
		// Start list of class 'id.telepon.android.profile.LockedProfessionalProfileFragment'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("_unlock_button");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.LockedProfessionalProfileFragment", fieldNameSet);
			
		// Start map classes with Inject
		
		annotationClassName = "com.google.inject.Inject";
	
		// The same get-or-create step as for InjectView, now for com.google.inject.Inject. The
		// local points at the new inner map, so every class put from here on lands under this
		// annotation until the next reassignment. A put placed before this line would be filed
		// under InjectView.
		mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
		if (mapClassWithInjectionNameToFieldSet == null) {
			mapClassWithInjectionNameToFieldSet = new HashMap<String,Set<String>>();
			mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName, mapClassWithInjectionNameToFieldSet);	
		}
		// Start list of class 'id.telepon.android.profile.BasicProfileFragment'
		
		fieldNameSet = new HashSet<String>();
		
			// This set for BasicProfileFragment is separate from its InjectView set above. If both
			// annotations were written into one inner map, this one-element put would replace the
			// seven view names.
			fieldNameSet.add("preferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.BasicProfileFragment", fieldNameSet);
			
		// Start list of class 'id.telepon.android.outgoing.OutgoingCallService'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("countryDetector");
			
			fieldNameSet.add("sharedPreferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.outgoing.OutgoingCallService", fieldNameSet);
			
		// Start list of class 'id.telepon.android.shop.DetailActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("preferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.shop.DetailActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.profile.ProfessionalProfileFragment'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("preferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.ProfessionalProfileFragment", fieldNameSet);
			
		// Start list of class 'id.telepon.android.lock.LockScreenReceiver'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("sharedPreferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.lock.LockScreenReceiver", fieldNameSet);
			
		// Start list of class 'id.telepon.android.HttpCallerIDLookup'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("countryDetector");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.HttpCallerIDLookup", fieldNameSet);
			
		// Start list of class 'id.telepon.android.LookupAsyncTask'
		
		fieldNameSet = new HashSet<String>();
		
			// LookupAsyncTask has three injected members. callerIDLookup and
			// versionInformationHelper also appear in CallerIDService's set below.
			fieldNameSet.add("countryDetector");
			
			fieldNameSet.add("callerIDLookup");
			
			fieldNameSet.add("versionInformationHelper");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.LookupAsyncTask", fieldNameSet);
			
		// Start list of class 'id.telepon.android.CallerIDService'
		
		fieldNameSet = new HashSet<String>();
		
			// CallerIDService is the largest Inject entry, with eight names. It is listed a second
			// time under InjectResource with defaultTimeWindow.
			fieldNameSet.add("textToSpeechHelper");
			
			fieldNameSet.add("callerIDLookup");
			
			fieldNameSet.add("contactsHelper");
			
			fieldNameSet.add("notificationManager");
			
			fieldNameSet.add("versionInformationHelper");
			
			fieldNameSet.add("layoutInflater");
			
			fieldNameSet.add("windowManager");
			
			fieldNameSet.add("sharedPreferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.CallerIDService", fieldNameSet);
			
		// Start list of class 'id.telepon.android.profile.BackgroundProfileFragment'
		
		fieldNameSet = new HashSet<String>();
		
			// BackgroundProfileFragment's single injected field here sits beside its
			// _background_picker view entry. The two remain in separate inner maps.
			fieldNameSet.add("preferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.BackgroundProfileFragment", fieldNameSet);
			
		// Start list of class 'id.telepon.android.contacts.OldContactsHelper'
		
		fieldNameSet = new HashSet<String>();
		
			// OldContactsHelper and NewContactsHelper receive identical two-name sets, built as
			// separate HashSet objects, so editing one leaves the other unchanged.
			fieldNameSet.add("application");
			
			fieldNameSet.add("activityProvider");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.contacts.OldContactsHelper", fieldNameSet);
			
		// Start list of class 'id.telepon.android.contacts.ContactsHelper'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("application");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.contacts.ContactsHelper", fieldNameSet);
			
		// Start list of class 'id.telepon.android.profile.CreateProfileActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("preferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.CreateProfileActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.lock.BatteryLevelReceiver'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("sharedPreferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.lock.BatteryLevelReceiver", fieldNameSet);
			
		// Start list of class 'id.telepon.android.GeocoderAsyncTask'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("geocoder");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.GeocoderAsyncTask", fieldNameSet);
			
		// Start list of class 'id.telepon.android.geocoder.AndroidGeocoder'
		
		fieldNameSet = new HashSet<String>();
		
			// nominatimGeocoder is listed both here and under GeocoderHelperProvider. Each class
			// entry is independent.
			fieldNameSet.add("nominatimGeocoder");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.geocoder.AndroidGeocoder", fieldNameSet);
			
		// Start list of class 'id.telepon.android.lock.RoamingReceiver'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("sharedPreferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.lock.RoamingReceiver", fieldNameSet);
			
		// Start list of class 'id.telepon.android.contacts.ContactActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("countryDetector");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.contacts.ContactActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.activity.PreferencesActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("sharedPreferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.activity.PreferencesActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.inject.GeocoderHelperProvider'
		
		fieldNameSet = new HashSet<String>();
		
			// injector also appears for ContactsHelperProvider below. The name is stored per class
			// like any other field.
			fieldNameSet.add("application");
			
			fieldNameSet.add("nominatimGeocoder");
			
			fieldNameSet.add("injector");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.inject.GeocoderHelperProvider", fieldNameSet);
			
		// Start list of class 'id.telepon.android.profile.ShareProfileActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("googleApiManager");
			
			fieldNameSet.add("preferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.profile.ShareProfileActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.onboarding.InputCodeActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("preferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.onboarding.InputCodeActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.contacts.NewContactsHelper'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("application");
			
			fieldNameSet.add("activityProvider");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.contacts.NewContactsHelper", fieldNameSet);
			
		// Start list of class 'id.telepon.android.onboarding.RegisterActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("preferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.onboarding.RegisterActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.fragment.LookupFragment'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("contactsHelper");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.fragment.LookupFragment", fieldNameSet);
			
		// Start list of class 'id.telepon.android.caller.IncomingCallService'
		
		fieldNameSet = new HashSet<String>();
		
			// IncomingCallService and CallerIDService share textToSpeechHelper and
			// sharedPreferences, but each has its own set.
			fieldNameSet.add("textToSpeechHelper");
			
			fieldNameSet.add("countryDetector");
			
			fieldNameSet.add("sharedPreferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.caller.IncomingCallService", fieldNameSet);
			
		// Start list of class 'id.telepon.android.inject.ContactsHelperProvider'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("injector");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.inject.ContactsHelperProvider", fieldNameSet);
			
		// Start list of class 'id.telepon.android.api.ApiManager'
		
		fieldNameSet = new HashSet<String>();
		
			// ApiManager appears here and under InjectResource with apiEndPoint. ShopApi has an
			// apiEndPoint entry too, under InjectResource only.
			fieldNameSet.add("countryDetector");
			
			fieldNameSet.add("sharedPreferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.api.ApiManager", fieldNameSet);
			
		// Start list of class 'id.telepon.android.fragment.DashboardFragment'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("preferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.fragment.DashboardFragment", fieldNameSet);
			
		// Start list of class 'id.telepon.android.inject.VersionInformationHelper'
		
		fieldNameSet = new HashSet<String>();
		
			// VersionInformationHelper is named here as a class with injected fields and again as
			// a type in fillBindableClasses below. The two lists are filled independently, so
			// adding a name to one does not add it to the other.
			fieldNameSet.add("application");
			
			fieldNameSet.add("packageInfo");
			
			fieldNameSet.add("sharedPreferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.inject.VersionInformationHelper", fieldNameSet);
			
		// Start list of class 'id.telepon.android.push.PushRegistration'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("sharedPreferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.push.PushRegistration", fieldNameSet);
			
		// Start list of class 'id.telepon.android.broadcast.PhoneCallReceiver'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("countryDetector");
			
			fieldNameSet.add("contactsHelper");
			
			fieldNameSet.add("sharedPreferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.broadcast.PhoneCallReceiver", fieldNameSet);
			
		// Start list of class 'id.telepon.android.card.DocumentActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("sharedPreferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.card.DocumentActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.blocker.CallBlockHelper'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("sharedPreferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.blocker.CallBlockHelper", fieldNameSet);
			
		// Start list of class 'id.telepon.android.lookup.LookupDialog'
		
		fieldNameSet = new HashSet<String>();
		
			// LookupDialog and PushMessageService each list only contactsHelper. A one-element set
			// is still a separate object per class.
			fieldNameSet.add("contactsHelper");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.lookup.LookupDialog", fieldNameSet);
			
		// Start list of class 'id.telepon.android.fragment.RecentCallsFragment'
		
		fieldNameSet = new HashSet<String>();
		
			// RecentCallsFragment also has nine resource fields under InjectResource. Those two
			// sets are unrelated objects in different inner maps.
			fieldNameSet.add("countryDetector");
			
			fieldNameSet.add("callerIDLookup");
			
			fieldNameSet.add("contactsHelper");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.fragment.RecentCallsFragment", fieldNameSet);
			
		// Start list of class 'id.telepon.android.inject.CountryDetector'
		
		fieldNameSet = new HashSet<String>();
		
			// CountryDetector receives injected fields here and is also listed as a bindable type
			// below.
			fieldNameSet.add("telephonyManager");
			
			fieldNameSet.add("preferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.inject.CountryDetector", fieldNameSet);
			
		// Start list of class 'id.telepon.android.search.SearchActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("countryDetector");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.search.SearchActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.push.PushMessageService'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("contactsHelper");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.push.PushMessageService", fieldNameSet);
			
		// Start list of class 'id.telepon.android.activity.MainActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("preferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.activity.MainActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.card.DocumentGridActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("preferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.card.DocumentGridActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.onboarding.InfoCollectorService'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("preferences");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.onboarding.InfoCollectorService", fieldNameSet);
			
		// Start list of class 'id.telepon.android.caller.IncomingCallActivity'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("layoutInflater");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.caller.IncomingCallActivity", fieldNameSet);
			
		// Start list of class 'id.telepon.android.inject.TextToSpeechHelper'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("application");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.inject.TextToSpeechHelper", fieldNameSet);
			
		// Start map classes with InjectResource
		
		annotationClassName = "roboguice.inject.InjectResource";
	
		// Third get-or-create block. After this reassignment every put goes to the InjectResource
		// inner map, so a class entry moved above this line would be filed under Inject instead.
		mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
		if (mapClassWithInjectionNameToFieldSet == null) {
			mapClassWithInjectionNameToFieldSet = new HashMap<String,Set<String>>();
			mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName, mapClassWithInjectionNameToFieldSet);	
		}
		// Start list of class 'id.telepon.android.shop.ShopApi'
		
		fieldNameSet = new HashSet<String>();
		
			// ShopApi appears only under this annotation, with one resource field.
			fieldNameSet.add("apiEndPoint");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.shop.ShopApi", fieldNameSet);
			
		// Start list of class 'id.telepon.android.fragment.RecentCallsFragment'
		
		fieldNameSet = new HashSet<String>();
		
			// RecentCallsFragment's nine resource names carry no order, since HashSet does not
			// preserve insertion order.
			fieldNameSet.add("drawableOutgoing");
			
			fieldNameSet.add("drawableMissed");
			
			fieldNameSet.add("lookupUnknown");
			
			fieldNameSet.add("drawableIncoming");
			
			fieldNameSet.add("lookupPrivate");
			
			fieldNameSet.add("lookupInProgress");
			
			fieldNameSet.add("lookupPayphone");
			
			fieldNameSet.add("lookupNoResult");
			
			fieldNameSet.add("lookupError");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.fragment.RecentCallsFragment", fieldNameSet);
			
		// Start list of class 'id.telepon.android.api.ApiManager'
		
		fieldNameSet = new HashSet<String>();
		
			fieldNameSet.add("apiEndPoint");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.api.ApiManager", fieldNameSet);
			
		// Start list of class 'id.telepon.android.CallerIDService'
		
		fieldNameSet = new HashSet<String>();
		
			// defaultTimeWindow is CallerIDService's only resource field. Its eight Inject fields
			// stay in the other inner map.
			fieldNameSet.add("defaultTimeWindow");
			
		mapClassWithInjectionNameToFieldSet.put("id.telepon.android.CallerIDService", fieldNameSet);

	}
	
	/**
	*	Fill maps that contains class names associated to a set of method names of views.
	*/
	public void fillAnnotationClassesAndMethods(HashMap<String,Map<String,Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {

	}
	
	/**
	*	Fill maps that contains class names associated to a set of constructor names with parameters.
	*/
	public void fillAnnotationClassesAndConstructors(HashMap<String,Map<String,Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {

		// Mirrors the locals of the field method, but the strings stored are constructor
		// descriptors rather than field names.
		String annotationClassName;

		Map<String,Set<String>> mapClassWithInjectionNameToConstructorSet;
		Set<String> constructorSet;
		
		// Start map classes with Inject
		
		annotationClassName = "com.google.inject.Inject";
	
		// The same get-or-create step as in the field method, applied to the caller's constructor
		// map. Only the Inject annotation is filled here.
		mapClassWithInjectionNameToConstructorSet = mapAnnotationToMapClassWithInjectionNameToConstructorsSet.get(annotationClassName);
		if (mapClassWithInjectionNameToConstructorSet == null) {
			mapClassWithInjectionNameToConstructorSet = new HashMap<String,Set<String>>();
			mapAnnotationToMapClassWithInjectionNameToConstructorsSet.put(annotationClassName, mapClassWithInjectionNameToConstructorSet);	
		}
		// Start list of class 'id.telepon.android.inject.PreferencesNameProvider'
		
		constructorSet = new HashSet<String>();
		
			// The entry joins the JVM constructor name <init> and, after a colon, the parameter's
			// fully qualified type; here that is one android.app.Application parameter. A
			// constructor with a different parameter list would need a different string.
			constructorSet.add("<init>:android.app.Application");
			
		// PreferencesNameProvider has no field entries in the other method. It shows up only here
		// and in the class set below.
		mapClassWithInjectionNameToConstructorSet.put("id.telepon.android.inject.PreferencesNameProvider", constructorSet);

	}

	/**
	*	Fill set that contains class names containing injections.
	*/
	public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) {
		
		// The 54 names added here are exactly the class keys used across the field and constructor
		// maps above, with none extra and none missing. Keeping the two in step means a class
		// added to either map is added here as well. Call order has no effect, and repeats would
		// collapse in the HashSet.
		classesContainingInjectionPointsSet.add("id.telepon.android.outgoing.OutgoingCallService"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.lock.LockScreenReceiver"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.profile.ProfessionalProfileFragment"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.LookupAsyncTask"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.CallerIDService"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.profile.CreateProfileActivity"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.lock.RoamingReceiver"); 
		// ShopApi is here because of its InjectResource field alone. One entry under any
		// annotation is enough for a class to be listed.
		classesContainingInjectionPointsSet.add("id.telepon.android.shop.ShopApi"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.contacts.ContactActivity"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.activity.PreferencesActivity"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.inject.GeocoderHelperProvider"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.contacts.NewContactsHelper"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.onboarding.RegisterActivity"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.caller.IncomingCallService"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.inject.ContactsHelperProvider"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.fragment.DashboardFragment"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.profile.ProfileAboutFragmentView"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.scanner.ScanQrActivity"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.push.PushRegistration"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.broadcast.PhoneCallReceiver"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.fragment.RecentCallsFragment"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.inject.CountryDetector"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.search.SearchActivity"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.push.PushMessageService"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.profile.ShowProfileQrActivity"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.fragment.BusinessCardFragment"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.profile.ProfileContactFragmentView"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.profile.ProfileExpertiseFragmentView"); 
		// BasicProfileFragment appears once even though it has entries under two annotations. This
		// set records classes, not annotations.
		classesContainingInjectionPointsSet.add("id.telepon.android.profile.BasicProfileFragment"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.shop.DetailActivity"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.HttpCallerIDLookup"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.profile.BackgroundProfileFragment"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.contacts.OldContactsHelper"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.contacts.ContactsHelper"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.lock.BatteryLevelReceiver"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.GeocoderAsyncTask"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.geocoder.AndroidGeocoder"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.profile.LockedProfessionalProfileFragment"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.lock.LockScreenActivity"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.profile.ShareProfileActivity"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.onboarding.InputCodeActivity"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.fragment.LookupFragment"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.api.ApiManager"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.profile.ProfileEducationFragmentView"); 
		// PreferencesNameProvider is listed because of its injected constructor, not because of
		// any field.
		classesContainingInjectionPointsSet.add("id.telepon.android.inject.PreferencesNameProvider"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.inject.VersionInformationHelper"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.card.DocumentActivity"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.blocker.CallBlockHelper"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.lookup.LookupDialog"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.activity.MainActivity"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.card.DocumentGridActivity"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.inject.TextToSpeechHelper"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.caller.IncomingCallActivity"); 
		classesContainingInjectionPointsSet.add("id.telepon.android.onboarding.InfoCollectorService"); 

	}

	/**
	*	Fill set that contains class that when injected should use a provider that is associated.
	*/
	public void fillBindableClasses(HashSet<String> injectedClasses) {
		
		// This set holds type names rather than class-and-member entries, mixing view, library and
		// application types. The add calls do not depend on each other, so their order does not
		// matter.
		injectedClasses.add("android.support.v4.view.ViewPager");
		injectedClasses.add("id.telepon.android.contacts.ContactsHelper");
		injectedClasses.add("android.view.WindowManager");
		injectedClasses.add("android.view.View");
		injectedClasses.add("android.support.v7.widget.RecyclerView");
		injectedClasses.add("android.content.pm.PackageInfo");
		injectedClasses.add("com.dpizarro.pinview.library.PinView");
		injectedClasses.add("id.telepon.android.widget.DelayAutoCompleteTextView");
		injectedClasses.add("com.google.inject.Provider");
		injectedClasses.add("android.support.v7.widget.CardView");
		injectedClasses.add("INT");
		injectedClasses.add("mehdi.sakout.fancybuttons.FancyButton");
		injectedClasses.add("com.dlazaro66.qrcodereaderview.QRCodeReaderView");
		injectedClasses.add("android.telephony.TelephonyManager");
		injectedClasses.add("com.getbase.floatingactionbutton.FloatingActionsMenu");
		injectedClasses.add("id.telepon.android.api.GoogleApiManager");
		injectedClasses.add("android.widget.ImageView");
		injectedClasses.add("android.widget.ViewSwitcher");
		injectedClasses.add("android.widget.LinearLayout");
		injectedClasses.add("android.view.LayoutInflater");
		injectedClasses.add("android.widget.Spinner");
		injectedClasses.add("android.widget.ImageButton");
		injectedClasses.add("android.widget.AutoCompleteTextView");
		injectedClasses.add("id.telepon.android.CallerIDLookup");
		injectedClasses.add("android.graphics.drawable.Drawable");
		injectedClasses.add("java.lang.String");
		injectedClasses.add("android.widget.TextView");
		injectedClasses.add("android.app.NotificationManager");
		injectedClasses.add("android.app.Application");
		injectedClasses.add("id.telepon.android.geocoder.NominatimGeocoder");
		injectedClasses.add("id.telepon.android.widget.SlidingTabLayout");
		injectedClasses.add("android.widget.Button");
		injectedClasses.add("com.skyfishjy.library.RippleBackground");
		// VersionInformationHelper, CountryDetector and TextToSpeechHelper are also classes with
		// their own injected fields above. Membership in this set is recorded separately from
		// that.
		injectedClasses.add("id.telepon.android.inject.VersionInformationHelper");
		injectedClasses.add("com.getbase.floatingactionbutton.FloatingActionButton");
		injectedClasses.add("android.widget.GridView");
		injectedClasses.add("com.google.inject.Injector");
		injectedClasses.add("android.content.SharedPreferences");
		injectedClasses.add("id.telepon.android.inject.CountryDetector");
		injectedClasses.add("android.widget.EditText");
		injectedClasses.add("android.widget.ProgressBar");
		injectedClasses.add("com.appenguin.onboarding.ToolTipRelativeLayout");
		injectedClasses.add("id.telepon.android.inject.TextToSpeechHelper");
		injectedClasses.add("id.telepon.android.geocoder.Geocoder");
		injectedClasses.add("com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView");
		
		// The two fragment-manager names depend on static flags of FragmentUtil, read when this
		// method runs. The checks are independent, so the set gets both names, one, or neither.
		if (FragmentUtil.hasNative) {
			injectedClasses.add("android.app.FragmentManager");
		}
		// Unlike the fixed entries above, this name is conditional: if the support flag is false,
		// android.support.v4.app.FragmentManager is left out.
		if (FragmentUtil.hasSupport) {
			injectedClasses.add("android.support.v4.app.FragmentManager");
		}

	}

}
