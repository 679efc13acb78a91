/*
 * Checks TimeHelp's conversions between text, epoch milliseconds, Date, Instant, LocalDateTime,
 * LocalTime and ZonedDateTime, as well as its formatting, zone shifting and calendar helpers. Each
 * conversion is pinned to AT and INSTANT, which the assertions treat as the same moment. The tests
 * therefore expect local values to be read in Asia/Shanghai, the zone toZdt is asserted to attach.
 */
package shz;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TimeHelpTest {

    private static final LocalDateTime AT = LocalDateTime.of(2024, 2, 18, 9, 5, 7);
    // the same moment as AT in Asia/Shanghai (UTC+8)
    private static final Instant INSTANT = Instant.parse("2024-02-18T01:05:07Z");

    @Test
    void conversions() {
        // Slashes, an unpadded month and an unpadded hour are accepted.
        assertEquals(AT, TimeHelp.toLdt("2024/2/18 9:05:07"));
        // The compact form has 14 digits: year, month, day, hour, minute, second.
        assertEquals(AT, TimeHelp.toLdt("20240218090507"));
        assertEquals(AT.withSecond(0), TimeHelp.toLdt("2024-02-18 09:05"));
        // Missing parts take their lowest values: "2024" gives January 1 at 00:00, and "202402"
        // gives February 1.
        assertEquals(LocalDateTime.of(2024, 1, 1, 0, 0), TimeHelp.toLdt("2024"));
        assertEquals(LocalDateTime.of(2024, 2, 1, 0, 0), TimeHelp.toLdt("202402"));
        // Text with no digits gives null.
        assertNull(TimeHelp.toLdt("no digits"));
        assertEquals(AT, TimeHelp.toLdt(INSTANT));
        assertEquals(AT, TimeHelp.toLdt(Date.from(INSTANT)));
        assertEquals(AT, TimeHelp.toLdt(INSTANT.toEpochMilli()));
        // The Object cast selects the generic overload, which must handle a ZonedDateTime passed
        // at run time.
        assertEquals(AT, TimeHelp.toLdt((Object) TimeHelp.toZdt(INSTANT)));
        assertEquals(LocalDateTime.of(2024, 2, 18, 0, 0), TimeHelp.toLdt(LocalDate.of(2024, 2, 18)));
        assertEquals(LocalTime.of(9, 5), TimeHelp.toLt("9:5"));
        assertEquals(LocalTime.of(9, 5, 7), TimeHelp.toLt("090507"));
        // At +8, 01:05:07Z becomes the local time 09:05:07.
        assertEquals(LocalTime.of(9, 5, 7), TimeHelp.toLt((Object) INSTANT));

        assertEquals(INSTANT, TimeHelp.toInstant(AT));
        assertEquals(INSTANT, TimeHelp.toInstant("2024-02-18 09:05:07"));
        assertEquals(INSTANT, TimeHelp.toInstant((Object) Date.from(INSTANT)));
        ZonedDateTime zdt = TimeHelp.toZdt(AT);
        assertEquals(List.of(INSTANT, "Asia/Shanghai"), List.of(zdt.toInstant(), zdt.getZone().getId()));
        assertEquals(zdt, TimeHelp.toZdt(INSTANT.toEpochMilli()));
        assertEquals(INSTANT.toEpochMilli(), TimeHelp.toDate(AT).getTime());
        assertEquals(INSTANT.toEpochMilli(), TimeHelp.toDate((Object) "20240218090507").getTime());
        assertEquals(INSTANT.toEpochMilli(), TimeHelp.toTimestamp(AT));
        assertEquals(INSTANT.toEpochMilli(), TimeHelp.toTimestamp(zdt));
        // A date-only string and a LocalDate give the same timestamp, the start of that day.
        assertEquals(TimeHelp.toTimestamp(LocalDate.of(2024, 2, 18)), TimeHelp.toTimestamp("2024-02-18"));
        // Each cast picks the overload under test, and every one maps null to null.
        assertNull(TimeHelp.toLdt((Object) null));
        assertNull(TimeHelp.toInstant((Object) null));
        assertNull(TimeHelp.toDate((LocalDateTime) null));
        assertNull(TimeHelp.toTimestamp((Object) null));
        assertNull(TimeHelp.toLt((Object) null));
    }

    @Test
    void format() {
        assertEquals("2024-02-18 09:05:07", TimeHelp.format(AT));
        assertEquals("2024-02-18 09:05:07", TimeHelp.format(INSTANT));
        assertEquals("18/02/2024", TimeHelp.format(Date.from(INSTANT), "dd/MM/yyyy"));
        assertEquals("09:05", TimeHelp.format(LocalTime.of(9, 5), "HH:mm"));
        assertNull(TimeHelp.format((Object) null));
    }

    @Test
    void exchange() {
        TimeZone utc = TimeZone.getTimeZone("UTC"), tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        // Wall time AT read as UTC becomes Tokyo wall time, 9 hours later: 09:05:07 becomes
        // 18:05:07.
        assertEquals(AT.plusHours(9), TimeHelp.exchange(AT, utc, tokyo));
        assertEquals(INSTANT.minusSeconds(9 * 3600), TimeHelp.exchange(INSTANT, tokyo, utc));
        // New York keeps summer time in July: UTC-4
        Instant july = Instant.parse("2024-07-01T12:00:00Z");
        // The New York offset is -4 here, not -5, so the shift uses the offset in force at that
        // moment.
        assertEquals(july.minusSeconds(4 * 3600), TimeHelp.exchange(july, utc, TimeZone.getTimeZone("America/New_York")));
    }

    @Test
    void calendarRules() {
        // Whole days are counted, so 3 days and 2 hours gives 3.
        assertEquals(3, TimeHelp.between(ChronoUnit.DAYS, AT, AT.plusDays(3).plusHours(2)));
        assertEquals(Duration.ofMinutes(90), TimeHelp.between(AT, AT.plusMinutes(90)));
        // 2023-01-15 to 2024-03-17 is 1 year, 2 months and 2 days.
        assertEquals(Period.of(1, 2, 2), TimeHelp.between(LocalDate.of(2023, 1, 15), LocalDate.of(2024, 3, 17)));
        LocalDate day = AT.toLocalDate();
        assertEquals(day.atStartOfDay(), TimeHelp.morning(AT));
        // morningLess is the last moment of the previous day, morningMore is the start of the day
        // plus one nanosecond, and midnight is LocalTime.MAX on the same day.
        assertEquals(LocalDateTime.of(day.minusDays(1), LocalTime.MAX), TimeHelp.morningLess(day));
        assertEquals(day.atStartOfDay().plusNanos(1), TimeHelp.morningMore(AT));
        assertEquals(LocalDateTime.of(day, LocalTime.MAX), TimeHelp.midnight(day));
        // Century years are leap only when divisible by 400: 1900 is not, 2000 is.
        assertEquals(List.of(false, true, true, false), List.of(TimeHelp.isLeap(1900), TimeHelp.isLeap(2000), TimeHelp.isLeap(2024), TimeHelp.isLeap(2023)));
        assertEquals(List.of(29, 28, 30, 31), List.of(TimeHelp.monthDays(true, 2), TimeHelp.monthDays(false, 2), TimeHelp.monthDays(true, 4), TimeHelp.monthDays(false, 12)));
        // 2024-02-18 is a Sunday and maps back to Monday 2024-02-12, so weeks start on Monday; a
        // Monday maps to itself.
        assertEquals(LocalDate.of(2024, 2, 12), TimeHelp.monday(day));
        assertEquals(LocalDate.of(2024, 2, 12), TimeHelp.monday(LocalDate.of(2024, 2, 12)));
    }
}
