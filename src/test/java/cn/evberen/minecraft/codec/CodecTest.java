package cn.evberen.minecraft.codec;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CodecTest {
    @Test
    void moneyAcceptsUpToTwoDecimalsAndRejectsZeroAndMore() {
        assertEquals(new BigDecimal("10.00"), Money.parseAmount(" 10 "));
        assertEquals(new BigDecimal("0.05"), Money.parseAmount("0.05"));
        for (String bad : new String[]{"1.234", "0", "0.00", "-1", "1e3", "", null}) {
            assertThrows(IllegalArgumentException.class, () -> Money.parseAmount(bad), String.valueOf(bad));
        }
        assertEquals("10.50", Money.formatAmount(new BigDecimal("10.5")));
        assertEquals("10.5", Money.formatAmountCompact(new BigDecimal("10.50")));
        assertEquals("10", Money.formatAmountCompact(new BigDecimal("10.00")));
    }

    @Test
    void jsonRoundTripsNestedMapWithWholeNumbers() {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("command_index", 1);
        item.put("result", "玩家 \"Steve\"\n\\ok\u0001");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("delivery_token", null);
        body.put("command_results", List.of(item));
        body.put("command_count", 2L);
        body.put("ok", true);
        body.put("rate", new BigDecimal("0.50"));
        String text = Json.toJson(body);
        assertEquals("{\"delivery_token\":null,\"command_results\":[{\"command_index\":1,\"result\":\"玩家 \\\"Steve\\\"\\n\\\\ok\\u0001\"}],"
                + "\"command_count\":2,\"ok\":true,\"rate\":0.50}", text);
        Map<String, Object> parsed = Json.parseObject(text);
        assertEquals(2L, parsed.get("command_count"));
        assertEquals(1L, ((Map<?, ?>) ((List<?>) parsed.get("command_results")).get(0)).get("command_index"));
        assertEquals(text, Json.toJson(parsed));
        assertEquals(Arrays.asList("a", 1L), Json.parseObject(" {\"x\" : [\"a\", 1]} ").get("x"));
        for (String bad : new String[]{"[1]", "{\"a\":1} x", "{\"a\":01}", "{'a':1}", "{\"a\":}", "{\"a\":1", "", null}) {
            assertThrows(IllegalArgumentException.class, () -> Json.parseObject(bad), String.valueOf(bad));
        }
    }
}
