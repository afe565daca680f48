package identity;

/**
 * The caller's context: which account a call is made for.
 */
public class Token {

    /**
     * Set once and passed into ServiceException and ForbiddenException to name the account.
     */
    private final String accountId;

    public Token(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
