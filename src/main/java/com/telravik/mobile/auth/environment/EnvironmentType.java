package com.telravik.mobile.auth.environment;

public enum EnvironmentType {
    PROD("prod"),
    PROD_CN("prod_cn"),
    QA("qa"),
    QA_CN("qa_cn");

    /**
     * Fallback for null or unrecognised input in fromString and fromRegionId, so neither method
     * ever returns null.
     */
    public static final EnvironmentType DEFAULT = PROD;

    /**
     * The string that writeToParcel writes and fromString maps back to the same constant.
     */
    private String value;

    EnvironmentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Helper method that returns true if this environment is a Global environment. This will return true if this is
     * {@link #PROD} or {@link #QA}.
     *
     * @return boolean
     */
    public boolean isGlobal() {
        // Every constant is either global or CN, never both.
        return this.equals(PROD) || this.equals(QA);
    }

    /**
     * Helper method that returns true if this environment is a China based environment. This will return true if this is
     * {@link #PROD_CN} or {@link #QA_CN}.
     *
     * @return boolean
     */
    public boolean isCn() {
        return this.equals(PROD_CN) || this.equals(QA_CN);
    }

    /**
     * Generates an EnvironmentType based on a String value.
     *
     * @param environmentTypeString is a String that represents the EnvironmentType
     * @return EnvironmentType
     */
    public static EnvironmentType fromString(String environmentTypeString) {
        if (environmentTypeString == null) {
            return DEFAULT;
        }

        // Matching ignores case: "PROD_CN" and "prod_cn" both give PROD_CN, while "production"
        // falls to DEFAULT.
        switch (environmentTypeString.toLowerCase()) {
            case "prod":
                return PROD;
            case "prod_cn":
                return PROD_CN;
            case "qa":
                return QA;
            case "qa_cn":
                return QA_CN;
            default:
                return DEFAULT;
        }
    }

    /**
     * Generates an EnvironmentType based on a regionId. If the regionId does not represent a region that can be a
     * part of an Environment, then {@link #DEFAULT} will be returned.
     *
     * @param regionId is the Region ID for this environment.
     * @return EnvironmentType
     */
    public static EnvironmentType fromRegionId(String regionId) {
        if (regionId == null) {
            return DEFAULT;
        }

        // Matching ignores case. "test" maps to PROD, not QA. "cn" gives PROD_CN while "dev-cn"
        // gives QA_CN. An unlisted id such as "jp" gives DEFAULT, which is PROD.
        switch (regionId.toLowerCase()) {
            case "us":
            case "eu":
            case "kr":
            case "test":
            case "default":
            case "configuredregion":
                return PROD;
            case "cn":
                return PROD_CN;
            case "st1":
            case "st2":
            case "st3":
            case "st21":
            case "st22":
            case "st23":
            case "dev-us":
            case "qa-us":
            case "int-us":
            case "us(dev)":
            case "eu(dev)":
            case "kr(dev)":
            case "wow-dev":
            case "st-us":
            case "st-eu":
            case "st-kr":
                return QA;
            case "st5":
            case "st25":
            case "dev-cn":
            case "qa-cn":
            case "int-cn":
            case "cn(dev)":
            case "st-cn":
                return QA_CN;
            default:
                return DEFAULT;
        }
    }
}
