package com.garretix.corassist.common;

import com.garretix.corassist.model.ApiModels;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The assistant's log tags, result codes and the server's JSON and box types. */
public class AppConstants {
    public static final String TAG = "CorAssist";
    public static final String LOG_TAG = "CorAssist";

    /** Local outcome of a request to the assistant server. */
    public enum ResultCode {
        Result_OK,
        Result_NetworkError,
        Result_DNSError,
        Result_PackageError
    }

    /** Reply of cr/login: the server's time as id. */
    public static class LoginResponse {
        private long id;

        public long getId() {
            return id;
        }
    }

    /** Reply of cr/set_request_card. */
    public static class StatusResponse {
        private int code;

        public int getCode() {
            return code;
        }
    }

    /** One card that can be requested. */
    public static class CardInfo {
        private String id;
        @SerializedName("image_url")
        private String imageUrl;

        public String getId() {
            return id;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /** Reply of cr/get_request_card: the cards and the auto-request setting. */
    public static class CardResponse {
        @SerializedName("card_list")
        private List<CardInfo> cardList;
        @SerializedName("auto_donate")
        public boolean autoDonate;
        @SerializedName("selected_card_id")
        public String selectedCardId;

        public List<CardInfo> getCardList() {
            return cardList;
        }
    }

    /** One chest slot of the game account. */
    public static class BoxItem {
        private final ApiModels.AssistQueryItem item;

        public BoxItem(ApiModels.AssistQueryItem item) {
            this.item = item;
        }

        public String getBoxType() {
            return item.getType();
        }

        public ApiModels.ItemState getState() {
            return item.getStatus();
        }
    }
}
