/*
 * Holds one country name with its enterprise numbers, and orders such entries by country name with
 * the entry named "International" placed ahead of all others.
 */
package com.tm.mms.TeleMessageClientApp.utils;

public class EnterpriseNumber implements Comparable<EnterpriseNumber> {

    private String mCountryName;
    private String[] mEnterpriseNumbers;

    public EnterpriseNumber(String countryName, String[] enterpriseNumbers) {
        mCountryName = countryName;
        mEnterpriseNumbers = enterpriseNumbers;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public String[] getEnterpriseNumbers() {
        return mEnterpriseNumbers;
    }

    /**
     * An "International" entry here returns -1 before the argument is checked, so International
     * against Brazil gives -1 and Brazil against International gives 1. Other pairs use
     * case-sensitive String order.
     */
    @Override
    public int compareTo(EnterpriseNumber entterpriseNumber) {
        // handle International
        if (mCountryName.equals("International")) {
            return -1;
        }

        if (entterpriseNumber.getCountryName().equals("International")) {
            return 1;
        }

        // compare by country name
        return mCountryName.compareTo(entterpriseNumber.getCountryName());
    }
}
