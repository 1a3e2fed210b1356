/*
 * Supplies the fixed texts of a revision note in English or Swedish, chosen once by the language
 * code given at construction. Each getter returns the Swedish table when the code is 1 and the
 * English table for any other value, including 0. The tables are parallel: the same index names
 * the same title, map symbol or action in both languages, so an index stored with a note reads
 * correctly in either language.
 */
package se.branefen.mapnotes;

public class NoteStrings
{
    /**
     * Three titles, so getTitle accepts only indexes 0 to 2; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] titlesEnglish = {"Notes for revision project", "Map", "Revision project"};

    private static final String[] titlesSwedish = {"Noteringar för revideringsprojekt", "Karta", "Revideringsprojekt"};

    /**
     * Both symbol tables hold 84 entries with an empty string at index 0, and they must keep the
     * same length and order so that indexes keep matching.
     */
    private static final String[] symbolsEnglish = {"",
            "contour", "index contour", "form line", "slope line",
            "earth bank", "earth wall", "small earth wall", "erosion gully", "small erosion gully",
            "knoll", "small knoll", "elongated knoll", "depression", "small depression", "pit",
            "broken ground", "impassable cliff", "passable rock face", "boulder", "large boulder",
            "boulder field", "boulder cluster", "stony ground", "open sandy ground", "bare rock",
            "lake", "pond", "water hole", "uncrossable watercourse", "crossable watercourse",
            "small crossable watercourse", "minor water channel", "narrow marsh",
            "uncrossable marsh", "marsh", "indistinct marsh",
            "well", "spring", "open land", "rough open land", "forest", "forest: slow running", "undergrowth: slow running",
            "forest: difficult to run", "undergrowth: difficult to run", "vegetation: very difficult to run", "cultivated land", "distinct vegetation boundary",
            "major road", "minor road", "road", "vehicle track", "footpath", "small footpath", "less distinct small path",
            "narrow ride", "junction", "footbridge", "crossing without bridge", "crossing with bridge", "railway",
            "power line", "major power line", "tunnel",
            "stone wall", "ruined stone wall", "high stone wall", "fence", "ruined fence", "high fence", "crossing point",
            "building", "settlement", "out-of-bounds area", "paved area", "ruin",
            "firing range", "grave", "crossable pipeline", "uncrossable pipeline", "high tower", "small tower", "cairn"
        };

    private static final String[] symbolsSwedish = {"",
            "höjdkurva", "stödkurva", "hjälpkurva", "lutningsstreck",
            "skärning", "jordvall", "liten jordvall", "erosionsfåra", "liten fåra",
            "höjd", "punkthöjd", "avlång punkthöjd", "grop", "naturlig grop", "grävd grop",
            "småkuperad terräng", "opasserbar brant", "passerbar brant", "sten", "stor sten",
            "blockterräng", "grupp av stenar", "stenig mark", "öppet sandområde", "berg i dagen",
            "sjö", "göl", "vattenhål", "opasserbart vattendrag", "passerbart vattendrag",
            "litet vattendrag", "mindre dike", "surdrag", "opasserbar sankmark", "sankmark", "diffus sankmark",
            "brunn", "källa", "öppen lättlöpt mark", "öppen mark", "lättlöpt skog", "löphindrande skog", "löphindrande undervegetation",
            "svårlöpt skog", "svårlöpt undervegetation", "opasserbar skog", "odlad mark", "beståndsgräns",
            "större väg", "mindre väg", "smal väg", "körväg", "stor stig", "liten stig", "liten otydlig stig",
            "rågång", "stigförgrening", "spång", "övergång utan bro", "övergång med bro", "järnväg",
            "kraftledning", "större kraftledning", "tunnel",
            "stenmur", "raserad stenmur", "hög stenmur", "stängsel", "raserat stängsel", "högt stängsel", "genomgång",
            "byggnad", "tomtmark", "förbjudet område", "asfalt eller grusyta", "ruin",
            "skjutbana", "grav", "passerbar rörledning", "opasserbar rörledning", "högt torn", "litet torn", "röse"
        };

    /**
     * Six actions per language, with an empty string at index 0 as in the symbol tables.
     */
    private static final String[] actionsEnglish = {"", "Add", "Delete", "Move", "Change", "Change to"};

    private static final String[] actionsSwedish = {"", "Lägg till", "Ta bort", "Flytta", "Ändra",
        		"Ändra till"};

    /**
     * 1 means Swedish; no other value is checked, so any unknown code falls back to English.
     */
    private int language = 0;

    public NoteStrings(int language)
    {
        this.language = language;
    }

    public String getTitle(int i)
    {
        return language == 1 ? titlesSwedish[i] : titlesEnglish[i];
    }

    /**
     * Returns the shared static array itself, so a caller that writes into it changes the list for
     * every NoteStrings instance; treat it as read-only.
     */
    public String[] getSymbols()
    {
        return language == 1 ? symbolsSwedish : symbolsEnglish;
    }

    /**
     * Same rule as getSymbols: the returned array is shared, not copied.
     */
    public String[] getActions()
    {
        return language == 1 ? actionsSwedish : actionsEnglish;
    }
}
