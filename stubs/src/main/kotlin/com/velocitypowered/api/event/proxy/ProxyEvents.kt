// Stand-in for Velocity's proxy lifecycle events: fired when the proxy has started and when it
// shuts down.
package com.velocitypowered.api.event.proxy

class ProxyInitializeEvent

class ProxyShutdownEvent
