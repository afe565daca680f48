/*
 * Chooses the NetworkProvider for a social network and passes the Akka dispatcher to the matching
 * provider's getInstance. Values other than Facebook and Vkontakte throw IllegalArgumentException.
 */
package helpers.inside;

import akka.dispatch.MessageDispatcher;

import constants.SocialNetworks;

import entities.interfaces.NetworkProvider;

import helpers.inside.fb.FbNetwokProvider;
import helpers.inside.vk.VkNetworkProvider;

/**
 * Factory class to produce NetworkProvider instances
 */
public class NetworkProviderFactory {
    public static NetworkProvider createProvider(SocialNetworks socialNetworks, MessageDispatcher messageDispatcher) {
        switch (socialNetworks) {
            case Facebook:
                return FbNetwokProvider.getInstance(messageDispatcher);
            case Vkontakte:
                return VkNetworkProvider.getInstance(messageDispatcher);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }
}
