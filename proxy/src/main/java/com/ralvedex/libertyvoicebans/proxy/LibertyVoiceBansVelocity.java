/*
 * Relays LibertyBans mute state from the Velocity proxy to backend servers over a plugin message
 * channel. At proxy start it registers the channel and looks up the LibertyBans API through
 * Omnibus. If the API is found, it also subscribes to punish and pardon events and starts a
 * ten-second poll. Every MUTE or UNMUTE message goes through sendMuteUpdateToServer, which writes
 * the action and the UUID text and also adds or removes the player in the shared mutedPlayers set.
 * The poll re-checks only players in that set, and a disconnect drops them from it.
 */
package com.ralvedex.libertyvoicebans.proxy;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import space.arim.libertybans.api.LibertyBans;
import space.arim.libertybans.api.NetworkAddress;
import space.arim.libertybans.api.PlayerVictim;
import space.arim.libertybans.api.PunishmentType;
import space.arim.libertybans.api.event.PostPardonEvent;
import space.arim.libertybans.api.event.PostPunishEvent;
import space.arim.libertybans.api.punish.Punishment;
import space.arim.omnibus.Omnibus;
import space.arim.omnibus.OmnibusProvider;
import space.arim.omnibus.events.EventConsumer;

@Plugin(
    id = "libertyvoicebans",
    name = "LibertyVoiceBans Proxy",
    version = "1.0",
    description = "LibertyBans mute cezalarını yakalayıp backend sunucularına iletir.",
    authors = "ExampleDev",
    dependencies = {@Dependency(id = "libertybans")}
)
public class LibertyVoiceBansVelocity {

    // The backend side must listen on this same identifier, and the proxy registers it during
    // initialization.
    public static final MinecraftChannelIdentifier MESSAGING_CHANNEL = MinecraftChannelIdentifier.from("liberty:voice-mute");

    private final ProxyServer server;
    private final Logger logger;
    // Stays null until initialization finds the provider, and onServerConnected returns early
    // while it is null.
    private LibertyBans libertyBansApi;
    // Muted oyuncuları cache'lemek için
    private final Set<UUID> mutedPlayers = ConcurrentHashMap.newKeySet();
    // Assigned only when the LibertyBans API was found, so it stays null otherwise.
    private ScheduledTask expirationCheckTask;

    // Velocity injects these values. The data directory is accepted but never stored.
    @Inject
    public LibertyVoiceBansVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // The channel is registered before the API lookup, so it exists even when the lookup below
        // fails.
        server.getChannelRegistrar().register(MESSAGING_CHANNEL);
        logger.info("Plugin messaging kanalı kaydedildi: " + MESSAGING_CHANNEL.getId());

        try {
            Omnibus omnibus = OmnibusProvider.getOmnibus();
            // An absent provider becomes null, so the check below can log it and skip setting up
            // the listeners and the poll.
            libertyBansApi = omnibus.getRegistry().getProvider(LibertyBans.class).orElse(null);

            if (libertyBansApi != null) {
                logger.info("LibertyBans API başarıyla bağlandı.");
                registerOmnibusListeners(omnibus);
                startExpirationCheckTask();
            } else {
                logger.error("LibertyBans API bulunamadı!");
            }
        } catch (Exception e) {
            // Any failure here is logged and swallowed, so the plugin stays loaded without mute
            // syncing.
            logger.error("Omnibus veya LibertyBans API'ye erişilemedi: " + e.getMessage(), e);
        }
    }

    // The loop walks a concurrent key set, so MUTE or UNMUTE updates made from other threads while
    // it runs do not break the iteration.
    private void startExpirationCheckTask() {
        /*
         *  Süresi dolan mute'ları yakalamak için 10 saniyede bir yoklama (polling) yapılır.
         */
        expirationCheckTask = server.getScheduler().buildTask(this, () -> {
            for (UUID uuid : mutedPlayers) {
                // Players who are no longer on the proxy are skipped here, and onDisconnect
                // removes their entries.
                server.getPlayer(uuid).ifPresent(player -> {
                    // Oyuncunun LibertyBans üzerinden hala muted olup olmadığını kontrol et
                     NetworkAddress address = NetworkAddress.of(player.getRemoteAddress().getAddress());
                       libertyBansApi.getSelector().getApplicablePunishment(uuid, address, PunishmentType.MUTE)
                         .thenAccept(opt -> {
                             // Only an empty result acts. The player is told UNMUTE, which also
                             // removes them from mutedPlayers so later polls skip them. A player
                             // who is still muted gets no message, and lookup errors are logged.
                             if (opt.isEmpty()) {
                                 sendMuteUpdate(player, "UNMUTE");
                             }
                         }).exceptionally(e -> {
                             logger.warn("Mute durumu sorgulanırken hata: " + e.getMessage());
                             return null;
                         });
                });
            }
        }).repeat(10L, TimeUnit.SECONDS).schedule();
    }

    private void registerOmnibusListeners(Omnibus omnibus) {
        // Runs after LibertyBans applies a punishment. Types other than MUTE, and victims that are
        // not PlayerVictim, are ignored.
        EventConsumer<PostPunishEvent> punishConsumer = event -> {
            Punishment punishment = event.getPunishment();
            if (punishment.getType() != PunishmentType.MUTE) return;
            if (punishment.getVictim() instanceof PlayerVictim playerVictim) {
                UUID playerUuid = playerVictim.getUUID();
                logger.info("LibertyBans MUTE algılandı: " + playerUuid);
                
                // Eğer oyuncu şu an proxy'de çevrimiçiyse anında haber ver
                server.getPlayer(playerUuid).ifPresent(player -> sendMuteUpdate(player, "MUTE"));
            }
        };
        // Both listeners are registered at priority 0 on the Omnibus event bus.
        omnibus.getEventBus().registerListener(PostPunishEvent.class, (byte) 0, punishConsumer);

        EventConsumer<PostPardonEvent> pardonConsumer = event -> {
            Punishment punishment = event.getPunishment();
            if (punishment.getType() != PunishmentType.MUTE) return;
            if (punishment.getVictim() instanceof PlayerVictim playerVictim) {
                UUID playerUuid = playerVictim.getUUID();
                logger.info("LibertyBans UNMUTE algılandı: " + playerUuid);
                // An offline player gets no message here, and their state is queried again on
                // their next server connect.
                server.getPlayer(playerUuid).ifPresent(player -> sendMuteUpdate(player, "UNMUTE"));
            }
        };
        omnibus.getEventBus().registerListener(PostPardonEvent.class, (byte) 0, pardonConsumer);
    }

    /*
     *  Oyuncu sunucuya bağlandığında, mute olup olmadığını kontrol et 
     *    ve bu bilgiyi oyuncu sunucuya bağlandıktan hemen sonra gönder.
        *    bu sayede oyuncu sunucuya bağlandığında, mute olup olmadığı hemen görünür olur.
     */
    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        // No message is sent until the API is available.
        if (libertyBansApi == null) return;

        Player player = event.getPlayer();
        NetworkAddress address = NetworkAddress.of(player.getRemoteAddress().getAddress());
        // The lookup is asynchronous, and the reply targets the server carried by the event, which
        // is the backend the player just joined. Either outcome is sent, so the backend always
        // receives an explicit MUTE or UNMUTE.
        libertyBansApi.getSelector().getApplicablePunishment(player.getUniqueId(), address, PunishmentType.MUTE)
            .thenAccept(opt -> {
                if (opt.isPresent()) {
                    sendMuteUpdateToServer(event.getServer(), player.getUniqueId(), "MUTE");
                } else {
                    sendMuteUpdateToServer(event.getServer(), player.getUniqueId(), "UNMUTE");
                }
            }).exceptionally(e -> {
                logger.warn("Mute durumu sorgulanırken hata: " + e.getMessage());
                return null;
            });
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        mutedPlayers.remove(event.getPlayer().getUniqueId());
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Messages on other channels are left untouched.
        if (!MESSAGING_CHANNEL.equals(event.getIdentifier())) return;
        // A client sending on this channel is marked handled, so the proxy does not forward it to
        // the backend. Messages whose source is a server keep their default result.
        if (event.getSource() instanceof Player) {
            event.setResult(PluginMessageEvent.ForwardResult.handled());
        }
    }

    // Nothing is sent while the player has no current server, and in that case mutedPlayers is not
    // updated either.
    private void sendMuteUpdate(Player player, String action) {
        Optional<ServerConnection> currentServer = player.getCurrentServer();
        if (currentServer.isPresent()) {
            sendMuteUpdateToServer(currentServer.get().getServer(), player.getUniqueId(), action);
        }
    }

    /*
         * Bu metod action ve oyuncu UUID'sini (String olarak) backend sunucusuna gönderir.
         * Ayrıca mutedPlayers cache'ini günceller.
         * 
          * @param serverSink hedef backend sunucusu
          * @param playerUuid UUID
          * @param action "MUTE" veya "UNMUTE"
    */
    private void sendMuteUpdateToServer(ChannelMessageSink serverSink, UUID playerUuid, String action) {
        // The payload is two modified-UTF-8 strings, the action followed by the 36-character UUID
        // text, which a pair of DataInput readUTF calls reads back.
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(action);
        out.writeUTF(playerUuid.toString());

        // Any other action string is still sent but leaves the set unchanged.
        if (action.equals("MUTE")) {
            mutedPlayers.add(playerUuid);
        } else if (action.equals("UNMUTE")) {
            mutedPlayers.remove(playerUuid);
        }

        
        serverSink.sendPluginMessage(MESSAGING_CHANNEL, out.toByteArray());
        logger.debug("Oyun sunucusuna gönderildi: " + action + " -> " + playerUuid.toString());
    }
}
