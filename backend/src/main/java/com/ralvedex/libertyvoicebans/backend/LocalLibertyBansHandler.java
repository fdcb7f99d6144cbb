/*
 * Keeps the plugin's muted set in line with a LibertyBans instance on the same server. It does
 * this in three ways: Omnibus punish and pardon events, a lookup when a player joins, and a
 * repeating asynchronous lookup for muted online players that lifts expired mutes. Everything is
 * wired in the constructor only when the LibertyBans API is found. Otherwise it only logs an
 * error, and the plugin stays enabled without ever muting anyone in this mode.
 */
package com.ralvedex.libertyvoicebans.backend;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import space.arim.libertybans.api.LibertyBans;
import space.arim.libertybans.api.NetworkAddress;
import space.arim.libertybans.api.PlayerVictim;
import space.arim.libertybans.api.PunishmentType;
import space.arim.libertybans.api.Victim;
import space.arim.libertybans.api.event.PostPardonEvent;
import space.arim.libertybans.api.event.PostPunishEvent;
import space.arim.libertybans.api.punish.Punishment;
import space.arim.omnibus.Omnibus;
import space.arim.omnibus.OmnibusProvider;
import space.arim.omnibus.events.EventConsumer;

public class LocalLibertyBansHandler implements Listener {

    private final LibertyVoiceBansBukkit plugin;
    /**
     * Stays null when the provider is absent, which makes checkMuteStatus a no-op.
     */
    private LibertyBans libertyBansApi;

    public LocalLibertyBansHandler(LibertyVoiceBansBukkit plugin) {
        this.plugin = plugin;
        try {
            Omnibus omnibus = OmnibusProvider.getOmnibus();
            libertyBansApi = omnibus.getRegistry().getProvider(LibertyBans.class).orElse(null);

            if (libertyBansApi != null) {
                plugin.getLogger().info("Yerel LibertyBans API başarıyla bağlandı.");
                registerOmnibusListeners(omnibus);
                plugin.getServer().getPluginManager().registerEvents(this, plugin);
                startExpirationCheckTask();
            } else {
                plugin.getLogger().severe("Yerel LibertyBans API bulunamadı! Standalone mod devre dışı kalacak.");
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Yerel Omnibus veya LibertyBans API'ye erişilemedi: " + e.getMessage());
        }
    }

    private void registerOmnibusListeners(Omnibus omnibus) {
        EventConsumer<PostPunishEvent> punishConsumer = event -> {
            Punishment punishment = event.getPunishment();
            // Only mutes against a single player's UUID are mirrored here; address-based victims
            // are handled solely by checkMuteStatus, which passes the address.
            if (punishment.getType() != PunishmentType.MUTE) return;

            Victim victim = punishment.getVictim();
            if (victim instanceof PlayerVictim playerVictim) {
                UUID playerUuid = playerVictim.getUUID();
                plugin.setMuted(playerUuid, true);
                plugin.getLogger().info("Yerel LibertyBans MUTE algılandı: " + playerUuid);
            }
        };
        // Both listeners are registered with priority byte 0.
        omnibus.getEventBus().registerListener(PostPunishEvent.class, (byte) 0, punishConsumer);

        EventConsumer<PostPardonEvent> pardonConsumer = event -> {
            Punishment punishment = event.getPunishment();
            if (punishment.getType() != PunishmentType.MUTE) return;

            Victim victim = punishment.getVictim();
            if (victim instanceof PlayerVictim playerVictim) {
                UUID playerUuid = playerVictim.getUUID();
                plugin.setMuted(playerUuid, false);
                plugin.getLogger().info("Yerel LibertyBans UNMUTE algılandı: " + playerUuid);
            }
        };
        omnibus.getEventBus().registerListener(PostPardonEvent.class, (byte) 0, pardonConsumer);
    }

    // Periodically re-checks muted online players so expired mutes get lifted.
    private void startExpirationCheckTask() {
        // Delay and period are 200 ticks, ten seconds at the standard 20 ticks per second, and the
        // task runs off the main thread. Only players already muted are queried, so this loop only
        // ever clears mutes.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                UUID uuid = player.getUniqueId();
                if (plugin.isMuted(uuid)) {
                    checkMuteStatus(player);
                }
            }
        }, 200L, 200L);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Needed because quitting drops the entry, and a mute issued while the player was offline
        // never reached the set.
        checkMuteStatus(event.getPlayer());
    }

    private void checkMuteStatus(Player player) {
        if (libertyBansApi == null) return;

        // Including the connection address lets a mute against the player's IP count as well as
        // one against their UUID.
        NetworkAddress address = NetworkAddress.of(player.getAddress().getAddress());
        libertyBansApi.getSelector().getApplicablePunishment(player.getUniqueId(), address, PunishmentType.MUTE)
                .thenAccept(optionalPunishment -> {
                    // An empty result unmutes, and logs only if the player was actually muted; any
                    // applicable mute sets the flag.
                    if (optionalPunishment.isEmpty()) {
                        if (plugin.isMuted(player.getUniqueId())) {
                            plugin.setMuted(player.getUniqueId(), false);
                            plugin.getLogger().info("Süresi dolan MUTE cezası kaldırıldı: " + player.getName());
                        }
                    } else {
                        plugin.setMuted(player.getUniqueId(), true);
                    }
                })
                .exceptionally(ex -> {
                    plugin.getLogger().warning("Mute durumu sorgulanırken hata: " + ex.getMessage());
                    return null;
                });
    }
}
