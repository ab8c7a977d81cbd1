/*
 * Checks the command-line layer: formatCommandLines tokenises a line with backtick quoting, and
 * CliParser.parse pairs each option with its value using the processors registered in CliManager.
 * Both tests also list inputs that must fail with CliParseException.
 */
package cn.jalrenia.cdc.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CliParsingTest {

	@Test
	public void backticksQuoteValuesAndDoubleBackticksEscape() {
		// Backtick-quoted text becomes one token with inner spaces kept, runs of spaces separate
		// tokens, and a doubled backtick inside quotes gives one literal backtick.
		assertArrayEquals(new String[] { "1", "12", "2", "34 5", "3" }, CliStarter.formatCommandLines("1 `12` 2   `34 5` 3"));
		assertArrayEquals(new String[] { "sql", "truncate table `t`" }, CliStarter.formatCommandLines("sql `truncate table ``t`` `"));
		// A blank line gives zero tokens rather than an error.
		assertEquals(0, CliStarter.formatCommandLines("   ").length);
		// An unterminated quote and a run of three backticks are both rejected.
		for (String bad : new String[] { "econn `a b", "x ```y` z" }) {
			try {
				CliStarter.formatCommandLines(bad);
				fail(bad);
			} catch (CliParseException expected) {
			}
		}
	}

	@Test
	public void parserPairsOptionsWithTheirValuesAndRejectsBadInput() {
		Map<String, CliProcessor> processors = new HashMap<String, CliProcessor>();
		// Every option name maps to its processor, so a processor with several names is reachable
		// by each.
		for (CliProcessor p : CliManager.getInstance().getProcessors()) {
			for (String name : p.getOptionNames()) {
				processors.put(name, p);
			}
		}
		// Four tokens make three commands: elist with no value, conf taking e1 as its value, and
		// exit.
		List<String[]> cmds = CliParser.parse(new String[] { "elist", "conf", "e1", "exit" }, processors);
		assertEquals(3, cmds.size());
		assertNull(cmds.get(0)[1]);
		assertArrayEquals(new String[] { "conf", "e1" }, cmds.get(1));
		// Rejected: an unknown option, conf with its value missing, econn with port 70000, above
		// the 65535 limit, and econn with too few fields.
		String[][] bads = { { "nosuch" }, { "conf" }, { "econn", "127.0.0.1 70000 u p" }, { "econn", "127.0.0.1 1 u" } };
		for (String[] bad : bads) {
			try {
				CliParser.parse(bad, processors);
				fail(String.join(" ", bad));
			} catch (CliParseException expected) {
			}
		}
	}
}
