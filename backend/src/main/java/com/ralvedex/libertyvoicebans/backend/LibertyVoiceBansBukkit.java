/*
 * Blocks Simple Voice Chat microphone packets from players whose UUID is in a muted set, and sends
 * them a rate-limited warning. In proxy mode the set is filled by MUTE/UNMUTE plugin messages on a
 * messaging channel. In standalone mode a LocalLibertyBansHandler fills it through setMuted and
 * isMuted. onEnable must find the voice chat service before it registers anything, then picks the
 * mute source from the configured mode. Quitting players lose both their mute entry and their
 * warning timestamp.
 */
package com.ralvedex.libertyvoicebans.backend;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class LibertyVoiceBansBukkit extends JavaPlugin implements VoicechatPlugin, Listener, PluginMessageListener {

    public static final String VOICECHAT_PLUGIN_ID = "liberty_voice_bans";
    public static final String MESSAGING_CHANNEL = "liberty:voice-mute";

    /**
     * Shared by the plugin-message handler, the quit handler, the microphone callback and the
     * standalone handler's asynchronous timer task, hence the synchronized wrapper.
     */
    private final Set<UUID> mutedPlayers = Collections.synchronizedSet(new HashSet<>());
    /**
     * Epoch milliseconds of each player's last warning. A missing entry reads as 0, so the first
     * blocked packet always warns.
     */
    private final Map<UUID, Long> lastWarningTimes = new ConcurrentHashMap<>();

    private String prefix;
    private String mutedWarning;
    private long warningCooldownMs;

    @Override
    public String getPluginId() {
        return VOICECHAT_PLUGIN_ID;
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket);
        getLogger().info("Simple Voice Chat event listener kaydedildi.");
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Any value other than "standalone", in any letter case, falls through to proxy mode.
        String mode = getConfig().getString("mode", "proxy").toLowerCase();

        prefix = ChatColor.translateAlternateColorCodes('&',
                getConfig().getString("messages.prefix", "&8[&cLibertyVoice&8] "));
        mutedWarning = ChatColor.translateAlternateColorCodes('&',
                getConfig().getString("messages.muted-warning", "&cGenel sohbette susturulduğunuz için sesli sohbeti kullanamazsınız!"));
        // Seconds become milliseconds; the 1000L keeps the product a long, e.g. the default 5
        // gives 5000.
        warningCooldownMs = getConfig().getInt("settings.warning-cooldown", 5) * 1000L;

        BukkitVoicechatService voicechatService = getServer().getServicesManager().load(BukkitVoicechatService.class);
        // Without the voice chat service nothing is registered at all, neither listeners nor the
        // channel.
        if (voicechatService == null) {
            getLogger().severe("Simple Voice Chat bulunamadı! Eklenti devre dışı bırakılıyor.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        voicechatService.registerPlugin(this);
        getServer().getPluginManager().registerEvents(this, this);

        if (mode.equals("standalone")) {
            if (!getServer().getPluginManager().isPluginEnabled("LibertyBans")) {
                getLogger().severe("Standalone modu seçildi ama LibertyBans bulunamadı! Lütfen LibertyBans yükleyin veya modu 'proxy' yapın.");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
            getLogger().info("Çalışma Modu: STANDALONE (Yerel LibertyBans kullanılacak)");
            // No reference is kept; the handler registers its own listeners and timer when it
            // finds the LibertyBans API.
            new LocalLibertyBansHandler(this);
        } else {
            getLogger().info("Çalışma Modu: PROXY (Velocity'den sinyal beklenecek)");
            getServer().getMessenger().registerIncomingPluginChannel(this, MESSAGING_CHANNEL, this);
        }

        getLogger().info("LibertyVoiceBans Backend başarıyla etkinleştirildi!");
    }

    @Override
    public void onDisable() {
        // Also runs after an early disable in onEnable, when the channel was never registered.
        getServer().getMessenger().unregisterIncomingPluginChannel(this, MESSAGING_CHANNEL);
        mutedPlayers.clear();
        getLogger().info("LibertyVoiceBans Backend devre dışı bırakıldı.");
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!channel.equals(MESSAGING_CHANNEL)) return;

        // Payload is two modified-UTF strings, action first, then the player's UUID as text.
        ByteArrayDataInput in = ByteStreams.newDataInput(message);
        String action = in.readUTF();
        String uuidString = in.readUTF();

        UUID uuid;
        try {
            uuid = UUID.fromString(uuidString);
        } catch (IllegalArgumentException e) {
            // A malformed UUID drops the whole message silently.
            return;
        }

        if (action.equals("MUTE")) {
            // add and remove report whether the set changed, so repeated signals are not logged
            // again; actions other than MUTE and UNMUTE are ignored.
            if (mutedPlayers.add(uuid)) {
                getLogger().info("Proxy'den MUTE sinyali alındı: " + uuid);
            }
        } else if (action.equals("UNMUTE")) {
            if (mutedPlayers.remove(uuid)) {
                getLogger().info("Proxy'den UNMUTE sinyali alındı: " + uuid);
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // The mute is forgotten on quit, so it has to be set again after rejoining; standalone
        // mode does this through its join check.
        mutedPlayers.remove(event.getPlayer().getUniqueId());
        lastWarningTimes.remove(event.getPlayer().getUniqueId());
    }

    private void onMicrophonePacket(MicrophonePacketEvent event) {
        // Packets without a sending player pass through unchanged.
        if (event.getSenderConnection() == null) return;
        if (event.getSenderConnection().getPlayer() == null) return;

        UUID playerUuid = event.getSenderConnection().getPlayer().getUuid();
        if (mutedPlayers.contains(playerUuid)) {
            event.cancel();
            long currentTime = System.currentTimeMillis();
            long lastWarning = lastWarningTimes.getOrDefault(playerUuid, 0L);
            // Strictly greater: with a 5000 ms cooldown and a warning at 10000, packets up to
            // 15000 stay silent and one at 15001 warns again; every packet is still cancelled.
            if (currentTime - lastWarning > warningCooldownMs) {
                lastWarningTimes.put(playerUuid, currentTime);
                Player bukkitPlayer = getServer().getPlayer(playerUuid);
                // The voice player may have no online Bukkit counterpart, in which case no message
                // is sent but the timestamp is still updated.
                if (bukkitPlayer != null) {
                    bukkitPlayer.sendMessage(prefix + mutedWarning);
                }
            }
        }
    }

    public void setMuted(UUID uuid, boolean muted) {
        if (muted) {
            mutedPlayers.add(uuid);
        } else {
            mutedPlayers.remove(uuid);
        }
    }

    public boolean isMuted(UUID uuid) {
        return mutedPlayers.contains(uuid);
    }
}
