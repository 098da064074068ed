/*
 * Builds each endpoint URL by adding a fixed name to one shared base, so changing BASE moves every
 * endpoint together.
 */
package com.garretix.corassist.config;

/** The assistant server's protobuf endpoints. */
public class ApiUrls {
    /**
     * Ends in a slash, so each endpoint name is added directly after it.
     */
    private static final String BASE = "http://api.assist.example/pb/";

    public static String assistListUrl() {
        return BASE + "assist_list";
    }

    public static String assistQueryUrl() {
        return BASE + "assist_query";
    }

    public static String createAssistUrl() {
        return BASE + "create_assist";
    }

    public static String assistDetailUrl() {
        return BASE + "assist_detail";
    }

    public static String assistSummaryUrl() {
        return BASE + "assist_summary";
    }

    public static String cardDetailUrl() {
        return BASE + "card_detail";
    }

    public static String uploadUrl() {
        return BASE + "upload";
    }

    public static String gameListUrl() {
        return BASE + "game_list";
    }
}
