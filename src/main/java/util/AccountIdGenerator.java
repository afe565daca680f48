package util;

import constants.SocialNetworks;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Makes ids for stored user data.
 */
public class AccountIdGenerator {

    /**
     * @return for example "Facebook-100-20261212", the network, the user's id and today's date
     */
    public static String createIdBasedOnSocialNetworkWithDate(String socialNetworkUserId, SocialNetworks socialNetwork) {
        // Each call makes a new SimpleDateFormat, because that class isn't thread safe. The date
        // follows the JVM's default time zone, so one user gets one id per local day.
        return socialNetwork.name() + "-" + socialNetworkUserId + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date());
    }
}
