package com.telravik.mobile.auth.account;

/**
 * Object used to hold the token of an account to import.
 */
public class ImportAccount
{
    /**
     * Says what kind of value the token holds: HARD for an auth token, SOFT for a bnet guest id.
     */
    public enum Type
    {
        HARD,
        SOFT
    }

    private Type   type;
    private String token;

    /**
     * Private, so the two factory methods are the only way to pair a type with a token. The token
     * is stored unchecked, and null or empty passes through.
     */
    private ImportAccount(
            Type type,
            String token
    )
    {
        this.type = type;
        this.token = token;
    }

    /**
     * Create a token holder for an import account with a hard account auth token.
     *
     * @param accessToken Hard account auth token.
     * @return A token holder for an import account.
     */
    public static ImportAccount createWithHardAccountAuthenticationToken(
            String accessToken
    )
    {
        return new ImportAccount(Type.HARD, accessToken);
    }

    /**
     * Create a token holder for an import account with a soft account bnet guest id.
     *
     * @param bnetGuestId Bnet guest id.
     * @return A token holder for an import account.
     */
    public static ImportAccount createWithSoftAccountBnetGuestId(
            String bnetGuestId
    )
    {
        return new ImportAccount(Type.SOFT, bnetGuestId);
    }

    /**
     * Returns the type of import account.
     *
     * @return Type of import account.
     */
    public Type getType()
    {
        return type;
    }

    /**
     * Returns the import account token.
     *
     * @return Import account token.
     */
    public String getToken()
    {
        return token;
    }

    @Override
    public String toString()
    {
        return "ImportAccount{" +
                "type=" + type +
                ", token='" + token + '\'' +
                '}';
    }
}
