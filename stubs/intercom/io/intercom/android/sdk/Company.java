// Stand-in for the Intercom Android SDK (io.intercom.android:intercom-sdk-base): the user's company.
package io.intercom.android.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only name, company id and custom attributes can be set here, while the SDK's Company.Builder
 * also has withPlan and withMonthlySpend.
 */
public final class Company {

    private final Map<String, Object> attributes;

    private Company(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return attributes.toString();
    }

    public static final class Builder {
        private final Map<String, Object> attributes = new LinkedHashMap<>();

        public Builder withName(String name) {
            attributes.put("name", name);
            return this;
        }

        public Builder withCompanyId(String companyId) {
            attributes.put("company_id", companyId);
            return this;
        }

        public Builder withCustomAttribute(String key, Object value) {
            attributes.put(key, value);
            return this;
        }

        public Company build() {
            return new Company(new LinkedHashMap<>(attributes));
        }
    }
}
