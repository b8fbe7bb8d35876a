/*
 * Picks speed-test servers from fixed in-code tables, either by country code and test mode or by
 * numeric id. getServers builds entries whose URLs end in a mode-specific path. It then widens the
 * search in stages: same country, then same region via getRegion, then any enabled server.
 * isEligible filters each stage by mode and containsServer skips repeats, and the result is cut to
 * a mode-dependent count in table order. getServerById uses a separate table keyed by id and
 * returns at most one server.
 */
package hp.jzmediz.speedmeter4g;

import java.util.ArrayList;
import java.util.Locale;

public class ServerSelector {
	/**
	 * Modes are compared with == throughout; MODE_DEFAULT passes no test in isEligible and gets a
	 * limit of 0, so getServers returns an empty list for it.
	 */
	public static int MODE_DEFAULT = 0;
	public static int MODE_PHP = 1;
	public static int MODE_SIMPLE = 2;
	public static int MODE_DOWNLOAD = 3;

	/* Country codes -> regions:
	 * 1 - Africa
	 * 2 - North america
	 * 3 - South america
	 * 4 - Asia
	 * 5 - Europe
	 * 6 - Unspecified
	 * 7 - Australia
	 */
	
	public static int getRegion (String code)
	{
		// Matching is exact and case-sensitive, so "de" falls to the default 6 while "DE" gives 5,
		// and a null code throws NullPointerException from the string switch. Callers here only
		// compare two results for equality, so the numbers act purely as group labels.
		switch (code) {
		case "EU":
		case "AD":
		case "AL":
		case "AT":
		case "AX":
		case "BA":
		case "BE":
		case "BG":
		case "BY":
		case "CH":
		case "CY":
		case "CZ":
		case "DE":
		case "DK":
		case "EE":
		case "ES":
		case "FI":
		case "FO":
		case "FR":
		case "GB":
		case "GE":
		case "GG":
		case "GI":
		case "GL":
		case "GR":
		case "HR":
		case "HU":
		case "IE":
		case "IM":
		case "IS":
		case "IT":
		case "JE":
		case "KZ":
		case "LI":
		case "LT":
		case "LU":
		case "LV":
		case "MC":
		case "MD":
		case "ME":
		case "MK":
		case "MT":
		case "NL":
		case "NO":
		case "PL":
		case "PT":
		case "RO":
		case "RS":
		case "RU":
		case "SE":
		case "SI":
		case "SJ":
		case "SK":
		case "SM":
		case "UA":
		case "VA":
			return 5;
		case "AG":
		case "AI":
		case "AN":
		case "BB":
		case "BL":
		case "BM":
		case "BS":
		case "BZ":
		case "CA":
		case "CR":
		case "CU":
		case "DM":
		case "DO":
		case "GD":
		case "GP":
		case "GT":
		case "HN":
		case "HT":
		case "JM":
		case "KN":
		case "KY":
		case "LC":
		case "MF":
		case "MP":
		case "MQ":
		case "MS":
		case "MX":
		case "NI":
		case "PA":
		case "PM":
		case "PR":
		case "SV":
		case "TC":
		case "US":
		case "VC":
		case "VG":
		case "VI":
			return 2;
		case "AE":
		case "AO":
		case "BF":
		case "BJ":
		case "BW":
		case "CD":
		case "CF":
		case "CG":
		case "CI":
		case "CM":
		case "CV":
		case "DJ":
		case "DZ":
		case "EG":
		case "EH":
		case "ER":
		case "ET":
		case "GA":
		case "GF":
		case "GH":
		case "GM":
		case "GN":
		case "GQ":
		case "GW":
		case "KE":
		case "KM":
		case "LR":
		case "LS":
		case "LY":
		case "MA":
		case "MG":
		case "ML":
		case "MR":
		case "MU":
		case "MW":
		case "MZ":
		case "NA":
		case "NE":
		case "NG":
		case "RW":
		case "SD":
		case "SH":
		case "SL":
		case "SN":
		case "SO":
		case "ST":
		case "SZ":
		case "TD":
		case "TG":
		case "TN":
		case "TZ":
		case "UG":
		case "YT":
		case "ZA":
		case "ZM":
		case "ZW":
			return 1;
		case "AF":
		case "AM":
		case "AZ":
		case "BD":
		case "BH":
		case "BI":
		case "BN":
		case "BT":
		case "BV":
		case "CN":
		case "HK":
		case "ID":
		case "IL":
		case "IN":
		case "IO":
		case "IQ":
		case "IR":
		case "JO":
		case "JP":
		case "KG":
		case "KH":
		case "KP":
		case "KR":
		case "KW":
		case "LA":
		case "LB":
		case "LK":
		case "MM":
		case "MN":
		case "MO":
		case "MV":
		case "MY":
		case "NP":
		case "OM":
		case "PH":
		case "PK":
		case "PS":
		case "QA":
		case "RE":
		case "SA":
		case "SC":
		case "SG":
		case "SY":
		case "TH":
		case "TJ":
		case "TL":
		case "TM":
		case "TR":
		case "TW":
		case "UZ":
		case "VN":
		case "YE":
			return 4;
		case "AR":
		case "AW":
		case "BO":
		case "BR":
		case "CL":
		case "CO":
		case "EC":
		case "FK":
		case "GS":
		case "GY":
		case "PE":
		case "PY":
		case "SR":
		case "TT":
		case "UY":
		case "VE":
			return 3;
		case "AS":
		case "AU":
		case "CC":
		case "CK":
		case "CX":
		case "FJ":
		case "FM":
		case "GU":
		case "KI":
		case "MH":
		case "NC":
		case "NF":
		case "NR":
		case "NU":
		case "NZ":
		case "PF":
		case "PG":
		case "PN":
		case "PW":
		case "SB":
		case "TK":
		case "TO":
		case "TV":
		case "UM":
		case "VU":
		case "WF":
		case "WS":
			return 7;
		default:
			return 6;
		}
	}
	
	public static ArrayList<Server> getServers (String country, int mode)
	{
		// Upper-casing lets lowercase input match the table's upper-case country fields and
		// getRegion's cases; a null country throws here.
		String countryCode = country.toUpperCase(Locale.getDefault());

		
		ArrayList<ServerEntry> serversList = new ArrayList<ServerEntry>();
		
		// MODE_PHP and MODE_DOWNLOAD share the "speedtest.php" path; any other mode leaves the
		// suffix empty, so URLs end at the directory slash.
		String modeStr = "";
		if (mode == MODE_PHP || mode == MODE_DOWNLOAD)
			modeStr = "speedtest.php";
		else if (mode == MODE_SIMPLE)
			modeStr = "simple.download.test";
		
		// Some URL and port pairs appear under two countries, as the lw.us and sfo.us hosts do for
		// US and BR; containsServer stops such a pair being added twice in the later passes.
		serversList.add (new ServerEntry ("http://lw.us.testnet.example/vtester/" + modeStr, 8080, "US", true, true, true, true));
		serversList.add (new ServerEntry ("http://sfo.us.testnet.example/vtester/" + modeStr, 8080, "US", true, true, true, true));
		serversList.add (new ServerEntry ("http://br.testnet.example/" + modeStr, 8080, "BR", true, false, true, false));
		serversList.add (new ServerEntry ("http://lw.us.testnet.example/vtester/" + modeStr, 8080, "BR", false, true, false, true));
		serversList.add (new ServerEntry ("http://sfo.us.testnet.example/vtester/" + modeStr, 8080, "BR", false, true, false, true));
		serversList.add (new ServerEntry ("http://delhi.testnet.example/" + modeStr, 8080, "IN", true, true, true, true));
		serversList.add (new ServerEntry ("http://kolkata.testnet.example/" + modeStr, 8080, "IN", true, true, true, true));
		serversList.add (new ServerEntry ("http://hkg.testnet.example/" + modeStr, 8080, "CN", true, true, true, true));
		serversList.add (new ServerEntry ("http://waw1.ovh.testnet.example/vtester/" + modeStr, 8080, "PL", true, true, true, false));
		serversList.add (new ServerEntry ("http://waw2.ovh.testnet.example/vtester/" + modeStr, 8080, "PL", true, true, true, false));
		serversList.add (new ServerEntry ("http://waw3.ovh.testnet.example/vtester/" + modeStr, 8080, "PL", true, true, true, false));
		serversList.add (new ServerEntry ("http://ru2.testnet.example/vtester/" + modeStr, 8080, "RU", true, true, true, false));
		serversList.add (new ServerEntry ("http://lw.nl.testnet.example/vtester/" + modeStr, 8080, "NL", true, true, true, true));
		serversList.add (new ServerEntry ("http://gigate.testnet.example/vtester/" + modeStr, 8080, "FR", true, true, true, true));
		serversList.add (new ServerEntry ("http://pt1.testnet.example/vtester/" + modeStr, 8080, "FR", true, true, true, true));
		serversList.add (new ServerEntry ("http://edu.testnet.example/vtester/" + modeStr, 8080, "FR", true, true, true, true));
		serversList.add (new ServerEntry ("http://edu2.testnet.example/vtester/" + modeStr, 8080, "FR", true, true, true, true));

		
		// Candidates are collected in priority order (own country, then region, then anything),
		// and the final cut keeps the earliest ones.
		ArrayList<Server> passedList = new ArrayList<Server>();

		for (int i = 0; i < serversList.size(); i++)
		{
			ServerEntry current = serversList.get(i);
			// This first pass checks only country and mode, not isEnabled, unlike the two passes
			// below.
			if (current.getCountry().equals(countryCode)) {
				if (isEligible(current, mode))
					passedList.add(new Server (current.getUrl(), current.getPort(), mode));
			}
		}
		
		// add all servers from other countries in the same region
		if( (passedList.size() == 0 ) || (countryCode.equals("BR")) || (countryCode.equals("RU")))
		{
			// Runs when the country pass found nothing, and always for BR and RU. Example: "RU"
			// (region 5) keeps any own-country entry found above, then adds eligible enabled PL,
			// NL and FR rows, since those also map to 5. "BR" is the only region-3 country in this
			// table, so this pass adds nothing for it. "DE" has no rows of its own and gets the
			// same European rows.
			for (int i = 0; i < serversList.size(); i++)
			{
				ServerEntry current = serversList.get(i);
				// Every nested condition must hold: eligible for the mode, enabled, same region,
				// different country, and not already listed.
				if (isEligible(current, mode))
					if (current.isEnabled())
						if (getRegion(countryCode) == getRegion(current.getCountry()))
							if (! countryCode.equals(current.getCountry()))
							if (! containsServer (passedList, current, mode))
								passedList.add(new Server (current.getUrl(), current.getPort(), mode));
			}
		}
		
		// still nothing: fall back to any enabled server
		if (passedList.size() == 0)
		{
			// Last resort when even the region gave nothing, e.g. "ZA" in region 1: every eligible
			// enabled row is taken in table order. A URL and port listed under both US and BR is
			// added only once.
			for (int i = 0; i < serversList.size(); i++)
			{
				ServerEntry current = serversList.get(i);
				if (isEligible(current, mode))
					if (current.isEnabled())
						if (! containsServer (passedList, current, mode))
							passedList.add(new Server (current.getUrl(), current.getPort(), mode));
			}
		}
		
		ArrayList<Server> selectedList = new ArrayList<Server>();
		
		// The cap is 1 for MODE_PHP, 5 for MODE_SIMPLE and MODE_DOWNLOAD, and 0 otherwise.
		// Example: MODE_SIMPLE with 7 candidates returns the first 5; with 3 candidates the clamp
		// below lowers the limit to 3.
		int limit = 0;
		if (mode == MODE_PHP)
			limit = 1;
		else if ((mode == MODE_SIMPLE) || (mode == MODE_DOWNLOAD))
			limit = 5;

		if (limit > passedList.size()) limit = passedList.size();
		for (int i = 0; i < limit; i++) {
			selectedList.add(passedList.get(i));
		}
	
		return selectedList;
	}

	/**
	 * An entry passes only for a mode whose own flag it has set, so an entry with several flags
	 * passes for each of those modes.
	 */
	private static boolean isEligible (ServerEntry entry, int mode)
	{
		return  ((entry.isPhp() && (mode == MODE_PHP)) ||
				(entry.isSimple() && (mode == MODE_SIMPLE)) ||
				(entry.isDownload() && (mode == MODE_DOWNLOAD)));
	}
	/**
	 * Duplicates are judged by URL, port and the stored Server's type against mode, not by
	 * country; the scan runs over the whole list without stopping at a match.
	 */
	private static boolean containsServer (ArrayList<Server> list, ServerEntry entry, int mode)
	{
		boolean status = false;
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).getUrl().equals(entry.getUrl()))
				if (list.get(i).getPort() == entry.getPort())
					if (list.get(i).getType() == mode)
						status = true;
		
		return status;
	}
	
	/**
	 * The id is matched as text against each entry's id written in decimal, so "5" selects the
	 * Washington row but "05" or " 5" match nothing. The loop breaks on the first hit, giving one
	 * Server, or an empty list for an unknown id. Unlike getServers, no mode eligibility check is
	 * applied, and this table includes two hosts on port 443.
	 */
	public static ArrayList<Server> getServerById (String id, int mode) {
		ArrayList<ServerEntry2> serversList = new ArrayList<ServerEntry2>();

		String modeStr = "";
		if (mode == MODE_PHP || mode == MODE_DOWNLOAD)
			modeStr = "speedtest.php";
		else if (mode == MODE_SIMPLE)
			modeStr = "simple.download.test";
		
		serversList.add(new ServerEntry2 (0, "PL - Warsaw 1, OVH", new ServerAddress ("http://waw1.ovh.testnet.example/vtester/" + modeStr, 8080), true));
		serversList.add(new ServerEntry2 (1, "PL - Warsaw 2, OVH", new ServerAddress ("http://waw2.ovh.testnet.example/vtester/" + modeStr, 8080), true));
		serversList.add(new ServerEntry2 (2, "PL - Warsaw 3, OVH", new ServerAddress ("http://waw3.ovh.testnet.example/vtester/" + modeStr, 8080), true));
		serversList.add(new ServerEntry2 (3, "PL - Poznan, Orange", new ServerAddress ("http://poz-s1.speedtest.orange.pl/b-speed/" + modeStr, 443), true));
		serversList.add(new ServerEntry2 (4, "PL - Warsaw, Orange", new ServerAddress ("http://war-s1.speedtest.orange.pl/b-speed/" + modeStr, 443), true));
		serversList.add(new ServerEntry2 (5, "US - Washington", new ServerAddress ("http://lw.us.testnet.example/vtester/" + modeStr, 8080), true));
		serversList.add(new ServerEntry2 (6, "US - San Francisco", new ServerAddress ("http://sfo.us.testnet.example/vtester/" + modeStr, 8080), true));
		serversList.add(new ServerEntry2 (7, "IN - New Delhi", new ServerAddress ("http://delhi.testnet.example/vtester/" + modeStr, 8080), true));
		serversList.add(new ServerEntry2 (8, "IN - Kolkata", new ServerAddress ("http://kolkata.testnet.example/vtester/" + modeStr, 8080), true));
		serversList.add(new ServerEntry2 (9, "BR - Sao Paulo", new ServerAddress ("http://br.testnet.example/vtester/" + modeStr, 8080), true));
		serversList.add(new ServerEntry2 (10, "FR - Strasburg", new ServerAddress ("http://gigate.testnet.example/vtester/" + modeStr, 8080), true));
		serversList.add(new ServerEntry2 (11, "RU - Moscow", new ServerAddress ("http://ru2.testnet.example/vtester/" + modeStr, 8080), true));
		serversList.add(new ServerEntry2 (12, "NL - Amsterdam", new ServerAddress ("http://lw.nl.testnet.example/vtester/" + modeStr, 8080), true));
		serversList.add(new ServerEntry2 (13, "CN - Hongkong", new ServerAddress ("http://hkg.testnet.example/vtester/" + modeStr, 8080), true));
		
		ArrayList<Server> servers = new ArrayList<Server>();
		for (int i = 0; i < serversList.size(); i++)
			if (id.equals (Integer.toString(serversList.get(i).getId()))) {
				ServerEntry2 entry = serversList.get(i);
				servers.add(new Server (entry.getServer(), mode, false));
				break;
			}
		
		
		
		return servers;
	}
}
