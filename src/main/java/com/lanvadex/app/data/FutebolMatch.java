/*
 * Holds one football match's display data through plain getters and setters, with no validation or
 * derived values.
 */
package com.lanvadex.app.data;

public class FutebolMatch {
    private String id;
    /**
     * The text score is stored separately from homeScore and awayScore, and nothing here keeps
     * them in step, so callers must set both.
     */
    private String displayScore;
    private String round;
    private String title;
    private String leagueName;
    private String leagueCountry;
    private String homeName;
    private String homeBadge;
    private String awayName;
    private String awayBadge;
    private String streamUrl;
    /**
     * The int scores start at 0 when never set, so a missing score looks like a real zero. The
     * String fields start as null.
     */
    private int homeScore;
    private int awayScore;
    private String status;
    private String statusDetail;
    private String venueStadium;
    private String venueCity;
    /**
     * The timestamp starts at 0 when never set. This class fixes no unit for it.
     */
    private long timestamp;

    public String getId() { return id; }
    public String getDisplayScore() { return displayScore; }
    public String getRound() { return round; }
    public String getTitle() { return title; }
    public String getLeagueName() { return leagueName; }
    public String getLeagueCountry() { return leagueCountry; }
    public String getHomeName() { return homeName; }
    public String getHomeBadge() { return homeBadge; }
    public String getAwayName() { return awayName; }
    public String getAwayBadge() { return awayBadge; }
    public String getStreamUrl() { return streamUrl; }
    public int getHomeScore() { return homeScore; }
    public int getAwayScore() { return awayScore; }
    public String getStatus() { return status; }
    public String getStatusDetail() { return statusDetail; }
    public String getVenueStadium() { return venueStadium; }
    public String getVenueCity() { return venueCity; }
    public long getTimestamp() { return timestamp; }

    /**
     * The setters store values as given. Null, empty or out-of-range values pass straight through,
     * and the getters return them unchanged.
     */
    public void setAwayBadge(String awayBadge) { this.awayBadge = awayBadge; }
    public void setAwayName(String awayName) { this.awayName = awayName; }
    public void setAwayScore(int awayScore) { this.awayScore = awayScore; }
    public void setDisplayScore(String displayScore) { this.displayScore = displayScore; }
    public void setHomeBadge(String homeBadge) { this.homeBadge = homeBadge; }
    public void setHomeName(String homeName) { this.homeName = homeName; }
    public void setHomeScore(int homeScore) { this.homeScore = homeScore; }
    /**
     * The id is a String, so callers compare matches with equals, not ==.
     */
    public void setId(String id) { this.id = id; }
    public void setLeagueCountry(String leagueCountry) { this.leagueCountry = leagueCountry; }
    public void setLeagueName(String leagueName) { this.leagueName = leagueName; }
    public void setRound(String round) { this.round = round; }
    public void setStatus(String status) { this.status = status; }
    public void setStatusDetail(String statusDetail) { this.statusDetail = statusDetail; }
    /**
     * The stream URL is stored as given, with no check on its format.
     */
    public void setStreamUrl(String streamUrl) { this.streamUrl = streamUrl; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public void setTitle(String title) { this.title = title; }
    public void setVenueCity(String venueCity) { this.venueCity = venueCity; }
    public void setVenueStadium(String venueStadium) { this.venueStadium = venueStadium; }
}
