/* Stand-in for Flutter's embedding: only what LanleBexPlugin uses. */
package io.flutter.plugin.common;

/** Where a channel leaves its handler under the channel's name, for the host side to find. */
public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
