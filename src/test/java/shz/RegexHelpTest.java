/*
 * Checks RegexHelp's search, match and replace helpers, its pattern constants, and its
 * identity-number and card check-digit helpers. patternConstants pairs each constant with one
 * string it must match and one it must reject. withCheckDigit builds valid 18-character identity
 * numbers from a 17-digit body using the weight table W. This lets identity test a valid number
 * and numbers altered only in the check character or the region.
 */
package shz;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;

import shz.enums.Sex;

class RegexHelpTest {

    @Test
    void find() {
        // Searches from offset 0 and returns capture group 1.
        assertEquals("42", RegexHelp.find("id=42;", 0, "id=(\\d+)", 1));
        // Without a group, the whole first match is returned.
        assertEquals("2024", RegexHelp.find("on 2024-02-18", "\\d{4}"));
        // The patterns are applied in turn, each searching the previous result: the date is found
        // first, then its last two digits "18".
        assertEquals("18", RegexHelp.find("on 2024-02-18", "\\d{4}-\\d{2}-\\d{2}", "\\d{2}$"));
        // With true, a later pattern that finds nothing makes the result null; with false, the
        // last successful result is returned instead.
        assertNull(RegexHelp.find("on 2024-02-18", true, "\\d{4}-\\d{2}-\\d{2}", "x"));
        assertEquals("2024-02-18", RegexHelp.find("on 2024-02-18", false, "\\d{4}-\\d{2}-\\d{2}", "x"));
        // If the first pattern already finds nothing, the result is null.
        assertNull(RegexHelp.find("none", true, "\\d+", "\\d"));
    }

    @Test
    void matchFamilyAndReplace() {
        // Succeeds when the pattern occurs anywhere, since "abc1" matches \d.
        assertTrue(RegexHelp.isMatch("abc1", "\\d"));
        assertTrue(RegexHelp.nonMatch("abc", "\\d"));
        assertTrue(RegexHelp.isAnyMatch("abc", "\\d", "b"));
        assertTrue(RegexHelp.isAnyMatch("abc", "\\d", "x", "c"));
        assertTrue(RegexHelp.nonAnyMatch("abc", "\\d", "x"));
        // isAllMatch needs every pattern to occur; nonAllMatch holds once any pattern ("b") is
        // missing.
        assertTrue(RegexHelp.isAllMatch("a1", "\\d", "a"));
        assertTrue(RegexHelp.nonAllMatch("a1", "\\d", "b", "a"));
        // Each match is passed to the callback, and its return value replaces the match.
        assertEquals("a[1]b[22]", RegexHelp.replace("a1b22", "\\d+", m -> "[" + m.group() + "]"));
    }

    @Test
    void patternConstants() {
        // The rejected value often lies just past a limit, such as 256 for the unsigned byte or
        // -2147483649 below the int range.
        Map<String, String[]> cases = Map.ofEntries(
                Map.entry(RegexHelp.CHAR, new String[]{"x", "xy"}),
                Map.entry(RegexHelp.BOOLEAN, new String[]{"TRUE", "yes"}),
                Map.entry(RegexHelp.UNSIGNED_BYTE, new String[]{"255", "256"}),
                Map.entry(RegexHelp.BYTE, new String[]{"-128", "128"}),
                Map.entry(RegexHelp.UNSIGNED_DIGITAL, new String[]{"2147483647", "2147483648"}),
                Map.entry(RegexHelp.DIGITAL, new String[]{"-2147483648", "-2147483649"}),
                Map.entry(RegexHelp.PHONE, new String[]{"010-12345678", "12-3"}),
                Map.entry(RegexHelp.CH_PHONE, new String[]{"13812345678", "12812345678"}),
                Map.entry(RegexHelp.EMAIL, new String[]{"a.b@c.com", "a@b"}),
                Map.entry(RegexHelp.IP, new String[]{"192.168.0.255", "1.2.3.256"}),
                Map.entry(RegexHelp.DOMAIN, new String[]{"a.b-c.com", "-a.com"}),
                Map.entry(RegexHelp.URL, new String[]{"https://a.com/x?y=1", "file://a"}),
                Map.entry(RegexHelp.HTML, new String[]{"<p class=\"x\">hi</p>", "<p>hi"}),
                Map.entry(RegexHelp.CH_POSTAL_CODE, new String[]{"010000", "900000"}),
                Map.entry(RegexHelp.QQ, new String[]{"10001", "0123456"}),
                Map.entry(RegexHelp.NAME_CH, new String[]{"张三", "张"}),
                Map.entry(RegexHelp.NAME_CH_MINORITY, new String[]{"阿卜杜·热合曼", "·热合曼"}),
                Map.entry(RegexHelp.NAME_EN, new String[]{"John F. Kennedy", "J0hn"}),
                Map.entry(RegexHelp.LOGIN_NAME, new String[]{"user_01", "1user"}),
                Map.entry(RegexHelp.PWD, new String[]{"abc123", "abcdef"}),
                Map.entry(RegexHelp.NO, new String[]{"10", "01"}),
                Map.entry(RegexHelp.MIDDLE_CH, new String[]{"a中b", "abc"}),
                Map.entry(RegexHelp.CHAR_255, new String[]{"x".repeat(255), "x".repeat(256)}));
        cases.forEach((regex, values) -> {
            assertTrue(RegexHelp.isMatch(values[0], regex), regex + " " + values[0]);
            assertFalse(RegexHelp.isMatch(values[1], regex), regex + " " + values[1]);
        });
    }

    @Test
    void getHost() {
        // The scheme, port, path and query are removed; the next line shows a scheme is not
        // required.
        assertEquals("a.b.com", RegexHelp.getHost("https://a.b.com:8080/x?y"));
        assertEquals("a.b.com", RegexHelp.getHost("a.b.com/x"));
    }

    private static final int[] W = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /**
     * Sums each digit times its weight and sets check = (12 - sum % 11) % 11, written as X when it
     * is 10. For example, sum % 11 = 2 gives 10, so X, and sum % 11 = 0 gives 12 % 11 = 1.
     */
    private static String withCheckDigit(String first17) {
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (first17.charAt(i) - '0') * W[i];
        int check = (12 - sum % 11) % 11;
        return first17 + (check == 10 ? "X" : String.valueOf(check));
    }

    @Test
    void identity() {
        String id = withCheckDigit("11010519800101002");
        assertTrue(RegexHelp.isIdentity(id));
        assertEquals("北京", RegexHelp.getIdentityRegion(id));
        assertEquals("19800101", RegexHelp.getIdentityBirthday(id));
        // The birthday is January 1, so full years equal the plain year difference on any day.
        assertEquals(LocalDate.now().getYear() - 1980, RegexHelp.getIdentityAge(id));
        assertEquals(Sex.FEMALE, RegexHelp.getIdentitySex(id));
        char last = id.charAt(17);
        // Only the check character changes, so the failure comes from the check alone.
        assertFalse(RegexHelp.isIdentity(id.substring(0, 17) + (last == '1' ? '2' : '1')));
        // The check is correct but the prefix is 99, so the region is checked too.
        assertFalse(RegexHelp.isIdentity(withCheckDigit("99010519800101002")));
        assertFalse(RegexHelp.isIdentity("11" + " ".repeat(16)));
        // The 15-character form has a two-digit year, and the birthday comes back expanded to
        // "19850615".
        String old = "440301850615031";
        assertTrue(RegexHelp.isIdentity(old));
        assertEquals("19850615", RegexHelp.getIdentityBirthday(old));
        assertEquals(Sex.MALE, RegexHelp.getIdentitySex(old));
        // Only a lower bound, because the age depends on today's date.
        assertTrue(RegexHelp.getIdentityAge(old) >= 40);
    }

    @Test
    void luhn() {
        String card = "622202100112345678";
        // Appending the computed digit makes the check pass, and the next line's digit shifted by
        // one mod 10 makes it fail.
        String valid = card + RegexHelp.luneCompute(card);
        assertTrue(RegexHelp.luneCheck(valid));
        assertFalse(RegexHelp.luneCheck(card + (RegexHelp.luneCompute(card) + 1) % 10));
        assertFalse(RegexHelp.luneCheck("12345"));
        // Non-digit input throws PRException carrying the message shown.
        PRException e = assertThrows(PRException.class, () -> RegexHelp.luneCompute("41a1"));
        assertEquals("银行卡号只能为数字", e.getMessage());
    }
}
