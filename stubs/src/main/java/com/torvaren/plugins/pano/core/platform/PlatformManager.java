// Stand-in for the game-server core plugin's platform manager: the game server's WebSocket to the
// web platform (address and secret from settings; reconnects after a drop), requests that await
// the platform's answer, and pushes handed to the registered PlatformMessageHandlers.
package com.torvaren.plugins.pano.core.platform;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.module.kotlin.KotlinModule;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PlatformManager {
    private static final long TIMEOUT_SECONDS = 10;

    private final String address;
    private final String secret;
    private final String serverName;
    private final long reconnectMillis;
    private final Logger logger;
    private final ObjectMapper mapper = new ObjectMapper().registerModule(new KotlinModule.Builder().build())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final HttpClient client = HttpClient.newHttpClient();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Pano platform");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Long, CompletableFuture<JsonNode>> pending = new ConcurrentHashMap<>();
    private final Map<String, PlatformMessageHandler<?>> handlers = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private volatile WebSocket webSocket;
    private volatile boolean running;

    public PlatformManager(String address, String secret, String serverName, long reconnectMillis, Logger logger) {
        this.address = address;
        this.secret = secret;
        this.serverName = serverName;
        this.reconnectMillis = reconnectMillis;
        this.logger = logger;
    }

    public boolean isPlatformConfigured() {
        return address != null && !address.isBlank() && secret != null && !secret.isBlank();
    }

    /** The open connection to the platform, or null while there is none. */
    public WebSocket getWebSocket() {
        return webSocket;
    }

    public void connect() {
        running = true;
        if (isPlatformConfigured()) {
            open();
        } else {
            logger.warning("Platform address or secret not set; not connecting.");
        }
    }

    public void disconnect() {
        running = false;
        WebSocket ws = webSocket;
        webSocket = null;
        if (ws != null) ws.abort();
        executor.shutdownNow();
    }

    /** Pushes of the handler's message type go to it from now on (one handler per type). */
    public void registerMessageHandler(PlatformMessageHandler<?> handler) {
        handlers.put(eventName(handler.getMessageClass(), "Message"), handler);
    }

    /** Sends the request and waits for the platform's answer; throws when there is none. */
    public <T extends PlatformMessageResponse> T sendMessageAwaitResponse(PlatformRequest request, Class<T> responseClass) throws Exception {
        WebSocket ws = webSocket;
        if (ws == null) throw new IllegalStateException("Not connected to the platform");
        long id = ids.incrementAndGet();
        CompletableFuture<JsonNode> answer = new CompletableFuture<>();
        pending.put(id, answer);
        ObjectNode frame = mapper.createObjectNode().put("id", id).put("event", eventName(request.getClass(), "Request"));
        frame.set("data", mapper.valueToTree(request));
        try {
            synchronized (this) {
                ws.sendText(frame.toString(), true).join();
            }
            return mapper.treeToValue(answer.get(TIMEOUT_SECONDS, TimeUnit.SECONDS), responseClass);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        } finally {
            pending.remove(id);
        }
    }

    private void open() {
        client.newWebSocketBuilder()
                .header("Authorization", "Bearer " + secret)
                .header("X-Server-Name", serverName)
                .buildAsync(URI.create(address), new FrameListener())
                .whenComplete((ws, error) -> {
                    if (error != null) {
                        logger.warning("Cannot connect to the platform at " + address + ": " + error.getMessage());
                        reconnect();
                    } else {
                        webSocket = ws;
                        logger.info("Connected to the platform at " + address);
                    }
                });
    }

    private void dropped(String why) {
        webSocket = null;
        pending.values().forEach(answer -> answer.completeExceptionally(new IllegalStateException("Connection closed")));
        if (running) logger.warning("Platform connection lost (" + why + ")");
        reconnect();
    }

    private void reconnect() {
        if (running && !executor.isShutdown()) executor.schedule(this::open, reconnectMillis, TimeUnit.MILLISECONDS);
    }

    private void receive(String text) {
        try {
            JsonNode message = mapper.readTree(text);
            if (message.has("id")) {
                CompletableFuture<JsonNode> answer = pending.get(message.get("id").asLong());
                if (answer == null) return;
                if (message.has("error")) answer.completeExceptionally(new IllegalStateException(message.get("error").asText()));
                else answer.complete(message.path("data"));
                return;
            }
            PlatformMessageHandler<?> handler = handlers.get(message.path("event").asText());
            if (handler == null) return;
            Object push = mapper.treeToValue(message.path("data"), handler.getMessageClass());
            executor.execute(() -> handler.receive(push));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unreadable platform message: " + text, e);
        }
    }

    /** `GetPlayerPremiumStatusRequest` to `GET_PLAYER_PREMIUM_STATUS`. */
    private static String eventName(Class<?> type, String suffix) {
        String name = type.getSimpleName();
        if (name.endsWith(suffix)) name = name.substring(0, name.length() - suffix.length());
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toUpperCase();
    }

    private class FrameListener implements WebSocket.Listener {
        private final StringBuilder text = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                receive(text.toString());
                text.setLength(0);
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            if (ws == webSocket) dropped("closed " + statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            if (ws == webSocket) dropped(error.getMessage());
        }
    }
}
