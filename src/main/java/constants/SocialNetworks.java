package constants;

/**
 * Social networks a user state can be built from. The name() is what gets stored.
 */
public enum SocialNetworks {
    /**
     * Renaming a constant changes the stored name, and valueOf then rejects the old name.
     */
    Facebook,
    Vkontakte
}
