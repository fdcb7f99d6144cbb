// Stand-in network: a Velocity proxy with LibertyBans and a Paper backend with Simple Voice Chat
// that load the plug-in jars given and take typed commands (see the README).
package standin;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.*;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.*;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.*;

import de.maxhenkel.voicechat.api.*;
import de.maxhenkel.voicechat.api.events.*;

import java.io.*;
import java.lang.annotation.Annotation;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.*;
import org.bukkit.scheduler.*;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

import space.arim.libertybans.api.*;
import space.arim.libertybans.api.event.*;
import space.arim.libertybans.api.punish.Punishment;
import space.arim.libertybans.api.select.PunishmentSelector;
import space.arim.omnibus.*;
import space.arim.omnibus.events.*;
import space.arim.omnibus.registry.Registry;
import space.arim.omnibus.util.concurrent.ReactionStage;

public final class Network implements ProxyServer, ChannelRegistrar, Scheduler, LibertyBans, PunishmentSelector {
    private static final ChannelIdentifier CHANNEL = MinecraftChannelIdentifier.from("liberty:voice-mute");

    private final Map<String, User> players = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final List<String> hostPlugins = new ArrayList<>(List.of("voicechat", "LibertyBans"));
    private final Hub hub = (Hub) OmnibusProvider.getOmnibus();
    private final List<Mute> mutes = new CopyOnWriteArrayList<>();
    private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Consumer<?>>> voiceListeners = new ConcurrentHashMap<>();
    private final Map<String, PluginMessageListener> incoming = new ConcurrentHashMap<>();
    private final Server backend = (Server) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
        Server.class, PluginManager.class, ServicesManager.class, Messenger.class, BukkitScheduler.class,
        RegisteredServer.class, BukkitVoicechatService.class, EventRegistration.class}, this::backend);
    Object proxyPlugin;

    public Network(String... args) throws Exception {
        List<String> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--without")) {
                hostPlugins.remove(args[++i]);
            } else {
                jars.add(args[i]);
            }
        }
        hub.providers.clear();
        hub.listeners.clear();
        if (hostPlugins.contains("LibertyBans")) {
            hub.register(LibertyBans.class, (byte) 0, this, "LibertyBans");
        }
        Bukkit.setServer(backend);

        for (String jar : jars) {
            try (JarFile file = new JarFile(jar)) {
                ZipEntry bukkit = file.getEntry("plugin.yml");
                Map<String, Object> descriptor = new Yaml().load(file.getInputStream(bukkit != null ? bukkit : file.getEntry("velocity-plugin.json")));
                String name = (String) descriptor.get(bukkit != null ? "name" : "id");
                Class<?> main = new URLClassLoader(name, new URL[] {Path.of(jar).toUri().toURL()}, Network.class.getClassLoader())
                        .loadClass((String) descriptor.get("main"));
                if (bukkit != null) {
                    plugins.add((JavaPlugin) main.getConstructor().newInstance());
                } else {
                    proxyPlugin = inject(main, name);
                }
            }
        }
        for (JavaPlugin plugin : plugins) {
            plugin.onEnable();
        }
        toProxy(new ProxyInitializeEvent());
    }

    // Velocity builds its plug-in through the @Inject constructor.
    private Object inject(Class<?> main, String id) throws ReflectiveOperationException {
        // Parameters are matched by type alone: anything but ProxyServer or an slf4j Logger
        // receives plugins/<id>, and @DataDirectory is not consulted.
        Constructor<?> constructor = Arrays.stream(main.getConstructors())
                .filter(candidate -> candidate.isAnnotationPresent(Inject.class)).findFirst().orElseThrow();
        return constructor.newInstance(Arrays.stream(constructor.getParameterTypes())
                .map(type -> type == ProxyServer.class ? this : type == Logger.class ? LoggerFactory.getLogger(id) : Path.of("plugins", id))
                .toArray());
    }

    public static void main(String[] args) throws Exception {
        Network network = new Network(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.isBlank() && network.run(line).equals("stopped")) return;
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        network.run("stop");
    }

    public String run(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        String answer = switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            case "quit" -> quit(online(words[1]));
            case "talk" -> talk(players.get(words[1]));
            case "mute", "unmute" -> punish(words[0].equals("mute"), words[1], words.length > 2 ? Long.parseLong(words[2]) : 0);
            case "send" -> send(online(words[1]), words[2], words[3]);
            case "stop" -> stop();
            default -> "unknown command";
        };
        System.out.println(answer);
        return answer;
    }

    private String join(String name, String ip) throws Exception {
        User user = new User(name, uuid(name), new InetSocketAddress(InetAddress.getByName(ip), 25565), (RegisteredServer) backend);
        players.put(name, user);
        fire(listeners, EventHandler.class, new PlayerJoinEvent(user));
        toProxy(new ServerConnectedEvent(user, user.server()));
        return name + " joined as " + user.uuid();
    }

    private String quit(User user) throws Exception {
        fire(listeners, EventHandler.class, new PlayerQuitEvent(user));
        players.remove(user.name());
        toProxy(new DisconnectEvent(user));
        return user.name() + " quit";
    }

    // A name not online sends a packet with no player.
    @SuppressWarnings("unchecked")
    private String talk(User user) {
        boolean[] cancelled = {false};
        MicrophonePacketEvent packet = new MicrophonePacketEvent() {
            @Override
            public VoicechatConnection getSenderConnection() {
                return user;
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        for (Consumer<?> listener : voiceListeners.getOrDefault(MicrophonePacketEvent.class, List.of())) {
            ((Consumer<MicrophonePacketEvent>) listener).accept(packet);
        }
        return cancelled[0] ? "blocked" : "delivered";
    }

    // LibertyBans: a target with a dot or a colon is an address.
    private String punish(boolean mute, String target, long seconds) throws Exception {
        if (!hostPlugins.contains("LibertyBans")) return "LibertyBans is not installed";
        boolean ip = target.contains(".") || target.contains(":");
        UUID uuid = ip ? null : uuid(target);
        NetworkAddress address = ip ? NetworkAddress.of(InetAddress.getByName(target)) : null;
        if (mute) {
            Mute punishment = new Mute(ip ? AddressVictim.of(address) : PlayerVictim.of(uuid),
                    seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE);
            mutes.add(punishment);
            hub.fireEvent((PostPunishEvent) () -> punishment);
            return "muted " + target + (seconds > 0 ? " for " + seconds + "s" : "");
        }
        Mute punishment = find(uuid, address);
        if (punishment == null) return target + " has no mute";
        mutes.remove(punishment);
        hub.fireEvent((PostPardonEvent) () -> punishment);
        return "unmuted " + target;
    }

    // The proxy sees registered channels only; the backend gets what it does not handle.
    private String send(User user, String action, String text) throws Exception {
        if (channels.contains(CHANNEL)) {
            PluginMessageEvent event = new PluginMessageEvent(user, CHANNEL);
            toProxy(event);
            if (!event.getResult().isAllowed()) return "handled by the proxy";
        }
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(action);
        out.writeUTF(text);
        deliver(CHANNEL.getId(), user, out.toByteArray());
        return "sent to the backend";
    }

    private String stop() {
        // The proxy plug-in gets no ProxyShutdownEvent, unlike on Velocity.
        plugins.forEach(backend.getPluginManager()::disablePlugin);
        timer.shutdownNow();
        return "stopped";
    }

    /**
     * Offline-mode UUIDs as Bukkit derives them, so a name always maps to the same UUID.
     */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private User online(String name) {
        User user = players.get(name);
        if (user == null) throw new IllegalArgumentException(name + " is not online");
        return user;
    }

    private void toProxy(Object event) throws ReflectiveOperationException {
        if (proxyPlugin != null) fire(List.of(proxyPlugin), Subscribe.class, event);
    }

    // Calls the listeners' methods that carry the marker and take the event.
    private static void fire(List<?> listeners, Class<? extends Annotation> marker, Object event) throws ReflectiveOperationException {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Only public methods are seen; Bukkit also calls a listener's own non-public
                // handlers.
                if (method.isAnnotationPresent(marker) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    private Mute find(UUID uuid, NetworkAddress address) {
        return mutes.stream().filter(mute -> mute.hits(uuid, address)).findFirst().orElse(null);
    }

    @Override
    public PunishmentSelector getSelector() {
        return this;
    }

    @Override
    public ReactionStage<Optional<Punishment>> getApplicablePunishment(UUID uuid, NetworkAddress address, PunishmentType type) {
        Stage<Optional<Punishment>> stage = new Stage<>();
        // Completed before it is returned, so non-async callbacks attached to it run at once on
        // the attaching thread.
        stage.complete(Optional.ofNullable(type == PunishmentType.MUTE ? find(uuid, address) : null));
        return stage;
    }

    @Override
    public Optional<com.velocitypowered.api.proxy.Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(user -> user.uuid().equals(uuid)).map(com.velocitypowered.api.proxy.Player.class::cast).findFirst();
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public void register(ChannelIdentifier... identifiers) {
        channels.addAll(List.of(identifiers));
    }

    // Only repeating tasks are built here; the first run is at once.
    @Override
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder() {
            private long period;
            private TimeUnit unit;

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                this.period = time;
                this.unit = unit;
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                // Without repeat, unit is null and this throws NullPointerException, where
                // Velocity would run the task once; the returned task has no cancel.
                timer.scheduleAtFixedRate(task, 0, period, unit);
                return new ScheduledTask() {
                };
            }
        };
    }

    private record Mute(Victim victim, long end) implements Punishment {
        @Override
        public PunishmentType getType() {
            return PunishmentType.MUTE;
        }

        @Override
        public Victim getVictim() {
            return victim;
        }

        boolean hits(UUID uuid, NetworkAddress address) {
            return end > System.currentTimeMillis() && (victim instanceof PlayerVictim player
                    ? player.getUUID().equals(uuid) : ((AddressVictim) victim).getAddress().equals(address));
        }
    }

    private static final class Stage<T> extends CompletableFuture<T> implements ReactionStage<T> {
    }

    // One client, seen alike by the proxy, the backend and the voice chat.
    private record User(String name, UUID uuid, InetSocketAddress address, RegisteredServer server)
            implements Player, com.velocitypowered.api.proxy.Player, ServerPlayer, VoicechatConnection, ServerConnection {
        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public UUID getUuid() {
            return uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return address;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[to " + name + "] " + message);
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.of(this);
        }

        @Override
        public RegisteredServer getServer() {
            return server;
        }

        @Override
        public ServerPlayer getPlayer() {
            return this;
        }
    }

    // The Paper server with Simple Voice Chat: one object answers all their interfaces by method name.
    private Object backend(Object self, Method method, Object[] args) {
        // Dispatch is by name alone, so equals, hashCode and toString on this proxy object also
        // come here and throw UnsupportedOperationException.
        return switch (method.getName()) {
            case "getPluginManager", "getServicesManager", "getMessenger", "getScheduler" -> self;
            case "getPlayer" -> getPlayer((UUID) args[0]).orElse(null);
            case "getOnlinePlayers" -> players.values();
            case "registerEvents" -> listeners.add(args[0]);
            // Unlike Bukkit, disabling leaves the plug-in's listeners, timer tasks and incoming
            // channels in place.
            case "disablePlugin" -> {
                if (plugins.remove(args[0])) {
                    ((JavaPlugin) args[0]).onDisable();
                }
                yield null;
            }
            // Only the hosted names count; Bukkit answers for every enabled plug-in.
            case "isPluginEnabled" -> hostPlugins.contains(args[0]);
            case "load" -> args[0] == BukkitVoicechatService.class && hostPlugins.contains("voicechat") ? self : null;
            // One listener per channel name, the plug-in ignored: a second registration replaces
            // the first, where Bukkit keeps them all.
            case "registerIncomingPluginChannel" -> incoming.put((String) args[1], (PluginMessageListener) args[2]);
            case "unregisterIncomingPluginChannel" -> incoming.remove(args[1]);
            case "runTaskTimerAsynchronously" -> {
                // Ticks become milliseconds at 50 each, so 20 ticks is 1000 ms; every task shares
                // one timer thread, where Bukkit's asynchronous tasks run on a pool.
                timer.scheduleAtFixedRate((Runnable) args[1], (long) args[2] * 50, (long) args[3] * 50, TimeUnit.MILLISECONDS);
                yield new BukkitTask() {
                };
            }
            // From the proxy, through any player on the backend.
            case "sendPluginMessage" -> deliver(((ChannelIdentifier) args[0]).getId(), players.values().stream().findAny().orElse(null), (byte[]) args[1]);
            case "registerPlugin" -> {
                ((VoicechatPlugin) args[0]).registerEvents((EventRegistration) self);
                yield null;
            }
            case "registerEvent" -> voiceListeners.computeIfAbsent((Class<?>) args[0], key -> new CopyOnWriteArrayList<>()).add((Consumer<?>) args[1]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private boolean deliver(String channel, Player player, byte[] data) {
        PluginMessageListener listener = incoming.get(channel);
        if (listener != null) {
            listener.onPluginMessageReceived(channel, player, data);
        }
        return true;
    }

    // Omnibus: one for the JVM, emptied when a network starts.
    public static final class Hub implements Omnibus, Registry, EventBus {
        private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();
        private final List<Entry> listeners = new CopyOnWriteArrayList<>();

        private record Entry(Class<?> type, byte priority, EventConsumer<Object> consumer) implements RegisteredListener {
        }

        @Override
        public Registry getRegistry() {
            return this;
        }

        @Override
        public EventBus getEventBus() {
            return this;
        }

        @Override
        public <T> Optional<T> getProvider(Class<T> service) {
            return Optional.ofNullable(service.cast(providers.get(service)));
        }

        @Override
        public <T> T register(Class<T> service, byte priority, T provider, String name) {
            providers.put(service, provider);
            return provider;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> RegisteredListener registerListener(Class<E> event, byte priority, EventConsumer<? super E> listener) {
            Entry entry = new Entry(event, priority, (EventConsumer<Object>) listener);
            listeners.add(entry);
            listeners.sort(Comparator.comparingInt(Entry::priority));
            return entry;
        }

        @Override
        public void fireEvent(Object event) {
            for (Entry entry : listeners) {
                if (entry.type().isInstance(event)) {
                    entry.consumer().accept(event);
                }
            }
        }
    }
}
