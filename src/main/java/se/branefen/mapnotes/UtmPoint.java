package se.branefen.mapnotes;

public class UtmPoint
{
    int id;
    String code;
    double latitude, longitude;

    /**
     * Expects space-separated "id name lat lon". Fewer than four tokens throws. Double spaces
     * yield empty tokens and break parsing.
     */
    public UtmPoint(String line)
    {
        String[] tokens = line.split(" ");
        id = Integer.parseInt(tokens[0]);
        // The code keeps the id together with the second token.
        code = tokens[0]+" "+tokens[1];
        latitude = Double.parseDouble(tokens[2]);
        longitude = Double.parseDouble(tokens[3]);
    }
}
