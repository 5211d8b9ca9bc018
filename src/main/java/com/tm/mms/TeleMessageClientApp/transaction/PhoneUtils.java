/*
 * Works out the user's country from their own number, using libphonenumber, and from the SIM's
 * mobile country code, then uses it to filter the enterprise-number list saved in preferences. The
 * count, mobile and landline helpers all re-read that list on each call, so a change to the
 * preference takes effect at once. isLocalNumber parses a number against the region of the user's
 * calling code and accepts it only when the code matches and the number is valid.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone number helpers around the user's own country: whether a number is local, and the
 * enterprise numbers (ENA) the server set up for that country. The server list is stored as
 * "code:number,number;code:number", the code being a country calling code or a mobile country
 * code.
 */
public class PhoneUtils
{
    private PhoneUtils()
    {
    }

    public static int getNationalENACount(Context context)
    {
        return getNationalENAs(context).size();
    }

    /**
     * The national enterprise number that mobile registrations forward to: the first one.
     */
    public static String getNationalENAForMobileReg(Context context)
    {
        List<String> numbers = getNationalENAs(context);
        // An empty string, not null, means no national number is set up.
        return numbers.isEmpty() ? "" : numbers.get(0);
    }

    /**
     * The national enterprise number that landline registrations forward to: the second one, or
     * the only one.
     */
    public static String getNationalENAForLandlineReg(Context context)
    {
        List<String> numbers = getNationalENAs(context);
        // Asks for index 1 but caps it at the last index. With ["A","B","C"] this returns "B", and
        // with ["A"] it returns "A", so one number serves both kinds of registration.
        return numbers.isEmpty() ? "" : numbers.get(Math.min(1, numbers.size() - 1));
    }

    /**
     * True when number is a valid number of the user's own country.
     */
    public static boolean isLocalNumber(Context context, String number)
    {
        int myCode = getMyCountryCode();
        // When the user's own calling code is unknown, no number counts as local.
        if (myCode <= 0 || TextUtils.isEmpty(number))
        {
            return false;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try
        {
            // The user's region is the default region, so a number written without a plus is read
            // as a number of the user's country. A number with a different plus code still parses
            // but then fails the code check.
            Phonenumber.PhoneNumber parsed = util.parse(number, util.getRegionCodeForCountryCode(myCode));
            return parsed.getCountryCode() == myCode && util.isValidNumber(parsed);
        } catch (NumberParseException e)
        {
            return false;
        }
    }

    /**
     * The voice-call (VCA) flow forwards calls to a national enterprise number, so it applies when
     * there is one.
     */
    public static boolean isVCAFlavor(Context context)
    {
        return getNationalENACount(context) > 0;
    }

    private static List<String> getNationalENAs(Context context)
    {
        List<String> result = new ArrayList<String>();
        String list = PrefManager.getStringPref(context, R.string.list_of_enterprise_numbers, "");
        if (TextUtils.isEmpty(list))
        {
            return result;
        }
        int myCode = getMyCountryCode();
        String mcc = getMobileCountryCode(context);
        for (String entry : list.split(";"))
        {
            int colon = entry.indexOf(':');
            // Entries without a colon, or with nothing before it, are skipped.
            if (colon <= 0)
            {
                continue;
            }
            // Plus signs are removed, so "+44" and "44" match alike.
            String code = entry.substring(0, colon).trim().replace("+", "");
            // An entry is national when its code equals either the user's calling code or the
            // SIM's mobile country code. For example, with user number +44… and SIM operator
            // "23410", both "44:…" and "234:…" entries count.
            boolean national = (myCode > 0 && code.equals(String.valueOf(myCode))) || code.equals(mcc);
            if (!national)
            {
                continue;
            }
            for (String number : entry.substring(colon + 1).split(","))
            {
                // Blank numbers left by stray commas are dropped, so the entry "44: 111 , ,222"
                // yields "111" and "222".
                if (!TextUtils.isEmpty(number.trim()))
                {
                    result.add(number.trim());
                }
            }
        }
        return result;
    }

    /**
     * Country calling code of the user's own number (stored with its country code), 0 if unknown.
     */
    private static int getMyCountryCode()
    {
        String myNumber = CommonUtils.getMyNum();
        if (TextUtils.isEmpty(myNumber))
        {
            return 0;
        }
        // A number that already starts with + is parsed as it is. Otherwise non-digits are removed
        // and a + is added, so "44-1234" becomes "+441234". Region "ZZ" means unknown, so the
        // parse can only succeed with the leading +.
        String e164 = myNumber.startsWith("+") ? myNumber : "+" + myNumber.replaceAll("[^0-9]", "");
        try
        {
            return PhoneNumberUtil.getInstance().parse(e164, "ZZ").getCountryCode();
        } catch (NumberParseException e)
        {
            return 0;
        }
    }

    private static String getMobileCountryCode(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        // The first three digits of the SIM operator are its mobile country code; an operator that
        // is missing or shorter than three characters gives "".
        return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
    }
}
