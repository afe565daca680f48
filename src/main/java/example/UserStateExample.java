/*
 * Runs one full round trip through the user state helper: it builds a state from a social network
 * access token, reads it back by the id it got, and prints the profile name, the set sizes and
 * each context. Each of the two calls is awaited for at most 30 seconds.
 */
package example;

import akka.actor.ActorSystem;
import akka.dispatch.MessageDispatcher;

import constants.SocialNetworks;

import entities.common.ContextVO;
import entities.interfaces.UserState;

import helpers.UserStateHelper;

import identity.Token;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

/**
 * Builds the user state of an access token's user, fetches it back by its id and prints it.
 * Usage: UserStateExample Facebook|Vkontakte accessToken
 */
public class UserStateExample {

    public static void main(String[] args) {
        ActorSystem system = ActorSystem.create("example");
        int status = 0;
        try {
            MessageDispatcher dispatcher = system.dispatchers().lookup("akka.actor.default-dispatcher");
            UserStateHelper.initialize(dispatcher);
            // An unknown network name throws IllegalArgumentException and missing arguments throw
            // ArrayIndexOutOfBoundsException; both, like a timeout, end in the catch with status
            // 1.
            SocialNetworks network = SocialNetworks.valueOf(args[0]);
            Token token = new Token("example");
            Duration timeout = Duration.create(30, "s");

            UserState built = Await.result(UserStateHelper.constructUserStateFromSocialNetworkWithAccessToken(args[1], network, token), timeout);
            UserState state = Await.result(UserStateHelper.fetchUserState(built.getUserStateId(), network, token), timeout);

            System.out.println(state.getSocialNetworkName() + " user state " + state.getUserStateId() + " of " + state.getMe().getName());
            System.out.println("friends: " + state.getFriends().size() + ", subscribers: " + state.getSubscribers().size()
                    + ", posts: " + state.getPosts().size());
            for (ContextVO eachContext : state.getContexts()) {
                System.out.println("context " + eachContext.getName() + ": " + eachContext.getCount());
            }
        } catch (Exception e) {
            System.err.println("Failed: " + e.getMessage());
            status = 1;
        } finally {
            // The actor system is shut down on success and failure alike, before the process exits
            // with status 0 or 1.
            system.terminate();
        }
        System.exit(status);
    }
}
