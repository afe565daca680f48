package exceptions;

/**
 * Unchecked failure of a service call, made for the account given (may be null).
 */
public class ServiceException extends RuntimeException {

    /**
     * This may be null. FbNetwokProvider fills it from the Token's account id.
     */
    private final String accountId;

    public ServiceException(String message, String accountId) {
        super(message);
        this.accountId = accountId;
    }

    public ServiceException(String message, Throwable cause, String accountId) {
        super(message, cause);
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
