/*
 * Checks Recommend's rule text and what it yields. The rule text is semicolon-separated entries,
 * each an optional comma-joined condition, then "?", then comma-joined settings. `values` applies
 * the matching entries in order, and `matches` tests one condition against the facts that
 * `Readiness.facts` reads from key=value lines. The remaining tests cover driver choice, the
 * card's lines and tags, the kept facts and the probed driver.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The Recommended card's rules: conditions on the phone's facts, drivers, and the card's lines. */
public class RecommendTest {
    /**
     * Reads newline-separated key=value text into the facts map the rules are tested against.
     */
    private static Map<String, String> facts(String text) {
        return Readiness.facts(text);
    }

    /**
     * Shared fixture: the 0x43 top byte of gpu.device is what the masked device terms below test
     * for.
     */
    private static final Map<String, String> ADRENO_740 = facts(
            "gpu.vendor=0x5143\ngpu.device=0x43050a01\ngpu.name=Adreno (TM) 740\n"
                    + "driver.id=8\ndriver.version=0x200267");

    @Test
    public void laterRulesOverrideAndConditionsGateThem() {
        // Traced for ADRENO_740: the unconditional entry sets upscaler=sgsr1 and hold60=off. The
        // second entry holds, because 0x43050a01 & 0xff000000 = 0x43000000, so it overrides
        // upscaler and adds fps_cap. "~mali" fails on "Adreno (TM) 740". The trailing "broken"
        // entry has no "=", and it does not stop the others from applying.
        List<Recommend.Rule> rules = Recommend.parse(
                "upscaler=sgsr1,hold60=off;"
                        + "gpu.vendor=0x5143,gpu.device&0xff000000=0x43000000?upscaler=fsr1,fps_cap=30;"
                        + "gpu.name~mali?upscaler=bilinear;broken");
        Map<String, String> v = Recommend.values(rules, ADRENO_740);
        assertEquals("fsr1", v.get("upscaler"));
        assertEquals("30", v.get("fps_cap"));
        assertEquals("off", v.get("hold60"));

        // Vendor 0x13b5 fails the second entry, so no fps_cap is set. "~mali" accepts "Mali-G715",
        // so that match ignores case.
        Map<String, String> other = Recommend.values(rules, facts("gpu.vendor=0x13b5\ngpu.device=0x92020010\ngpu.name=Mali-G715"));
        assertEquals("bilinear", other.get("upscaler"));
        assertNull(other.get("fps_cap"));
        // a missing fact fails its term
        assertFalse(Recommend.matches("gpu.device&0xff000000=0x43000000", facts("gpu.vendor=0x5143")));
        // "!=" passes because driver.id is 8, and an empty condition matches any facts.
        assertTrue(Recommend.matches("driver.id!=13", ADRENO_740));
        assertTrue(Recommend.matches("", ADRENO_740));
    }

    @Test
    public void knownDriverRuleUsesTheSameConditions() {
        // A device fact alone is not enough for `known`; the full fixture is.
        assertTrue(Recommend.known(ADRENO_740));
        assertTrue(Recommend.matches(KnownDrivers.ADRENO_7XX, ADRENO_740));
        assertFalse(Recommend.known(facts("gpu.device=0x43050a01")));
    }

    @Test
    public void driverNeedResolvesToSystemCurrentOrAFittingInstall() {
        // Versions are built by shifting: 25<<22 with 1<<12 for "new", and 24<<22 for "old", so
        // only "new" meets ">=25".
        Map<String, String> turnip25 = facts("driver.id=13\ndriver.version=" + ((25 << 22) | (1 << 12)));
        Map<String, String> turnip24 = facts("driver.id=13\ndriver.version=" + (24 << 22));
        Map<String, Map<String, String>> installed = new LinkedHashMap<>();
        installed.put("old", turnip24);
        installed.put("new", turnip25);

        // For this GPU both "system" and "qualcomm" resolve to ":system". "turnip>=25" moves off
        // the current "old" to "new", a bare "turnip" keeps the current "old", and no install
        // meets ">=26", which gives null.
        assertEquals(":system", Recommend.resolveDriver("system", ADRENO_740, installed, ""));
        assertEquals(":system", Recommend.resolveDriver("qualcomm", ADRENO_740, installed, ""));
        assertEquals("new", Recommend.resolveDriver("turnip>=25", ADRENO_740, installed, "old"));
        assertEquals("old", Recommend.resolveDriver("turnip", ADRENO_740, installed, "old"));
        assertNull(Recommend.resolveDriver("turnip>=26", ADRENO_740, installed, "new"));
        // `driver` returns the driver= value of the entries that match the facts.
        assertEquals("turnip>=25",
                Recommend.driver(Recommend.parse("gpu.vendor=0x5143?driver=turnip>=25"), ADRENO_740));
    }

    @Test
    public void cardLinesCountOnlySettingsThatDifferFromTheirRecommendation() {
        // `line` joins recommendations with a middle dot and skips drs, which has none. Only
        // upscaler's current "nearest" differs from its "fsr1", so the count is 1.
        List<Recommend.State> states = Arrays.asList(
                new Recommend.State("upscaler", "Upscaler", "nearest", true, "fsr1"),
                new Recommend.State("hold60", "Hold 60", "off", false, "off"),
                new Recommend.State("drs", "Dynamic resolution", "40", false, null));
        assertEquals("fsr1 \u00b7 off", Recommend.line(states, (k, v) -> v));
        assertEquals(1, Recommend.changedCount(states));
        assertEquals("You changed 1 recommended setting.", Recommend.changedLine(1));
        assertNull(Recommend.changedLine(0));
        assertEquals("Changed", Recommend.tag(states.get(0)));
        assertEquals("Recommended", Recommend.tag(states.get(1)));
        assertNull(Recommend.tag(states.get(2)));
        // A list with no recommendation at all gives null, not an empty line.
        assertNull(Recommend.line(states.subList(2, 3), (k, v) -> v));
        assertEquals("[nxlaunch] recommended: upscaler=fsr1 (changed: nearest), hold60=off",
                Recommend.logLine(states));
    }

    @Test
    public void keptFactsAndProbedChoice() {
        // Only gpu.* and driver.id lines survive here, in their order; a lone "unchecked" line
        // leaves "".
        assertEquals("gpu.vendor=0x5143\ndriver.id=8",
                Recommend.keep("gpu.vendor=0x5143\nfeature.x=1\ndriver.info=v615\ndriver.id=8"));
        assertEquals("", Recommend.keep("unchecked=the GPU check did not answer in 8 s"));
        // With nothing probed, the choice stands. A probe equal to the expected line keeps the
        // choice, and any other probe gives null, even for ":system".
        assertEquals(":system", Recommend.probedChoice(null, null, ":system"));
        assertEquals("t", Recommend.probedChoice("DM_VK_DRIVER=/d/t", "DM_VK_DRIVER=/d/t", "t"));
        assertNull(Recommend.probedChoice("DM_VK_DRIVER=/elsewhere", "DM_VK_DRIVER=/d/t", "t"));
        assertNull(Recommend.probedChoice("DM_VK_DRIVER=/elsewhere", null, ":system"));
    }
}
