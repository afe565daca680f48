package exceptions;

/**
 * The social network refused the call, for example because of a bad access token.
 */
public class ForbiddenException extends ServiceException {

    /**
     * Unchecked like its parent, so a handler for ServiceException catches this too.
     */
    public ForbiddenException(String message, String accountId) {
        super(message, accountId);
    }
}
