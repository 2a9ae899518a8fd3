/*
 * Tests the config upgrade. merge folds the shipped config.yml into an admin's existing text,
 * normalize then tidies that result against the shipped text, and upgrade runs both in that order.
 * Each test builds an older or edited file by regex edits of the filled shipped text. It then
 * checks that missing keys arrive, that the admin's values, comments and collections stay, and
 * that upgrading a second time changes nothing.
 */
package cn.evberen.minecraft.gift;

import static cn.evberen.minecraft.gift.ConfigLoadTest.filled;
import static cn.evberen.minecraft.gift.ConfigLoadTest.shipped;
import static cn.evberen.minecraft.gift.ConfigLoadTest.yaml;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConfigMergerTest {
    static String upgrade(String existing) throws Exception {
        return ConfigMerger.normalize(ConfigMerger.merge(existing, shipped()), shipped());
    }

    @Test
    void bringsInKeysTheFileLacks() throws Exception {
        // An older file: no api section, no store.title, no debug; its store section is indented by 4.
        String old = filled().replaceFirst("(?s)\napi:.*?\n\n", "\n")
                .replaceFirst("(?m)^debug: .*\n", "")
                .replaceFirst("(?s)store:\n.*?\n\n", "store:\n    enabled: false # admin\n\n")
                .replace("check-interval: 2", "check-interval: 5");
        String merged = upgrade(old);

        // New store keys go in after the admin's own line and keep that section's 4-space indent,
        // and the admin's trailing comment survives.
        assertTrue(merged.contains("store:\n    enabled: false # admin\n    custom-recharge-enabled: true\n    title: "),
                merged);
        // The whole api section, removed above, returns with the shipped 2-space indent.
        assertTrue(merged.contains("\n  base-url: \"https://pay.payment-gateway.example\""), merged);
        RechargeConfig config = RechargeConfig.load(yaml(merged));
        assertEquals(5, config.getCheckInterval());
        assertFalse(config.isStoreEnabled());
        assertEquals("Minecraft 服务器商城", yaml(merged).getString("store.title"));
        // An upgraded file is a fixed point: running the upgrade again returns the same text.
        assertEquals(merged, upgrade(merged));
    }

    @Test
    void leavesTheAdminsChangesAndCollectionsAlone() throws Exception {
        // Replaces the gifts with one vip gift, empties cumulative-rewards, cuts fixed-amounts to
        // one entry and rewrites one comment.
        String changed = filled().replaceFirst("(?s)gifts:\n.*?\n\n", "gifts:\n  vip:\n    name: VIP\n    price: \"30\"\n"
                        + "    commands:\n      - command: \"lp user %player% parent add vip\"\n\n")
                .replaceFirst("(?s)cumulative-rewards:\n.*?\n\n", "cumulative-rewards: {}\n\n")
                .replaceFirst("(?s)  fixed-amounts:\n.*?  titles:", "  fixed-amounts:\n    - \"30\"\n  titles:")
                .replace("# 订单有效期", "# 管理员的注释");

        // The upgrade returns this text unchanged, so shipped gifts, rewards and amounts are never
        // merged back into the admin's collections.
        assertEquals(changed, upgrade(changed));
        // The starter gift stays gone after loading, confirming that the removal is kept.
        assertNull(RechargeConfig.load(yaml(changed)).findGift("starter"));
    }

    @Test
    void leavesAnUpToDateFileUnchanged() throws Exception {
        // Both the untouched shipped file and the filled one pass through the upgrade unchanged.
        assertEquals(shipped(), upgrade(shipped()));
        assertEquals(filled(), upgrade(filled()));
        // A byte order mark is dropped, and the key right behind it still counts as the admin's.
        String headless = filled().substring(filled().indexOf("server-id:"));
        assertEquals(headless, upgrade("\uFEFF" + headless));
    }
}
