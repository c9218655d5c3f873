/*
 * Plain data model for an account's battleTag state and the rules for changing it. BattleTagInfo
 * holds an AccountInfo (tag presence, the tag as a name and code pair, free-change and generated
 * flags) and a list of ChangeRules, each with length bounds and Characters pairs. Values are
 * stored as passed, without validation, and every level can render itself to JSON through the
 * shared Gson from MobileAuth or to a readable string.
 */
package com.telravik.mobile.auth.battletag;

import com.telravik.mobile.auth.MobileAuth;

import java.util.List;

/**
 * Contains information around battle tags
 */
public class BattleTagInfo {
    private AccountInfo accountInfo;
    /**
     * The list is stored and returned by reference, not copied, so changes a caller makes to it
     * show up here.
     */
    private List<ChangeRules> changeRules;

    public BattleTagInfo(AccountInfo accountInfo, List<ChangeRules> changeRules) {
        this.accountInfo = accountInfo;
        this.changeRules = changeRules;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public List<ChangeRules> getChangeRules() {
        return changeRules;
    }

    /**
     * Gson walks the nested AccountInfo and ChangeRules objects by their fields, so this produces
     * the whole tree as one JSON string.
     */
    public String toJson() {
        return MobileAuth.getInstance().getSdkComponent().getGson().toJson(this);
    }

    @Override
    public String toString() {
        return "BattleTagInfo{" +
                "accountInfo=" + accountInfo +
                ", changeRules=" + changeRules +
                '}';
    }

    /**
     * The flags and the tag are independent values; the constructor does not tie hasBattleTag to
     * whether battleTag is null.
     */
    public static class AccountInfo {
        private boolean hasBattleTag;
        private BattleTag battleTag;
        private boolean hasFreeChange;
        private boolean isGenerated;

        public AccountInfo(boolean hasBattleTag, BattleTag battleTag, boolean hasFreeChange, boolean isGenerated) {
            this.hasBattleTag = hasBattleTag;
            this.battleTag = battleTag;
            this.hasFreeChange = hasFreeChange;
            this.isGenerated = isGenerated;
        }

        public boolean hasBattleTag() {
            return hasBattleTag;
        }

        public BattleTag getBattleTag() {
            return battleTag;
        }

        public boolean hasFreeChange() {
            return hasFreeChange;
        }

        public boolean isGenerated() {
            return isGenerated;
        }

        /**
         * Serializes this AccountInfo with its nested BattleTag only; as a static nested class it
         * holds no link back to the enclosing BattleTagInfo.
         */
        public String toJson() {
            return MobileAuth.getInstance().getSdkComponent().getGson().toJson(this);
        }

        @Override
        public String toString() {
            return "AccountInfo{" +
                    "hasBattleTag=" + hasBattleTag +
                    ", battleTag=" + battleTag +
                    ", hasFreeChange=" + hasFreeChange +
                    ", isGenerated=" + isGenerated + '}';
        }

        /**
         * The tag split into name and code; BattleTagChangeValue reuses this type for the result
         * of a change.
         */
        public static class BattleTag {
            private String name;
            private String code;

            public BattleTag(String name, String code) {
                this.name = name;
                this.code = code;
            }

            public String getName() {
                return name;
            }

            public String getCode() {
                return code;
            }

            public String toJson() {
                return MobileAuth.getInstance().getSdkComponent().getGson().toJson(this);
            }

            @Override
            public String toString() {
                return "BattleTag{" +
                        "name='" + name + '\'' +
                        ", code='" + code + '\'' +
                        '}';
            }
        }
    }

    /**
     * One named rule set; minLength and maxLength are kept as given, and this class neither checks
     * that min does not exceed max nor applies them to any tag.
     */
    public static class ChangeRules {
        private String name;
        private int minLength;
        private int maxLength;
        private List<Characters> characters;

        public ChangeRules(String name, int minLength, int maxLength, List<Characters> characters) {
            this.name = name;
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.characters = characters;
        }

        public String getName() {
            return name;
        }

        public int getMinLength() {
            return minLength;
        }

        public int getMaxLength() {
            return maxLength;
        }

        public List<Characters> getCharacters() {
            return characters;
        }

        /**
         * Serializes only this rule and its Characters list, not the enclosing BattleTagInfo.
         */
        public String toJson() {
            return MobileAuth.getInstance().getSdkComponent().getGson().toJson(this);
        }

        @Override
        public String toString() {
            // Each Characters entry prints through its own toString, so logs show the nested
            // structure.
            return "ChangeRules{" +
                    "name='" + name + '\'' +
                    ", minLength=" + minLength +
                    ", maxLength=" + maxLength +
                    ", characters=" + characters +
                    '}';
        }

        /**
         * A pair of start and end strings, with no check on their length, content or order.
         */
        public static class Characters {
            private String start;
            private String end;

            public Characters(String start, String end) {
                this.start = start;
                this.end = end;
            }

            public String getStart() {
                return start;
            }

            public String getEnd() {
                return end;
            }

            public String toJson() {
                return MobileAuth.getInstance().getSdkComponent().getGson().toJson(this);
            }

            @Override
            public String toString() {
                return "Characters{" +
                        "start='" + start + '\'' +
                        ", end='" + end + '\'' +
                        '}';
            }
        }
    }
}
