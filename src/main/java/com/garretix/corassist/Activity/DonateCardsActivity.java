/*
 * Shows a four-column grid of cards fetched from AssistManager and lets the user pick one. An
 * image control toggles automatic card requesting, and its tag "on" or "off" records the current
 * state. onCreate builds the views, starts the card request, then covers the screen with a loading
 * layout whose image bounces between two translate animations until a successful result arrives.
 * selectedCardId is shared by the adapter's select callback, the load result and the click
 * handler, and the click handler is attached only after a successful load.
 */
package com.garretix.corassist.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garretix.corassist.App.AssistManager;
import com.garretix.corassist.App.CloudAssistClient;
import com.garretix.corassist.R;
import com.garretix.corassist.common.AppConstants;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DonateCardsActivity extends BaseActivity implements Animation.AnimationListener {
    private RecyclerView cardList;
    private CardAdapter cardAdapter;
    private ImageView autoCtrlView;
    private String selectedCardId;
    private int selectedCardIndex;
    private Handler handler = new Handler();
    private ImageView loadingImage = null;
    private RelativeLayout loadingLayout = null;
    /**
     * Both animations are created lazily and reused. The activity is their listener, so the end of
     * one starts the other.
     */
    TranslateAnimation upAnimation = null;
    TranslateAnimation downAnimation = null;
    RelativeLayout mainLayout;
    private void initViews() {

        mainLayout = findViewById(R.id.rl_main);

        cardList = findViewById(R.id.rv_cards);
        autoCtrlView = findViewById(R.id.iv_auto_ctrl);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Four columns share the screen width, and height keeps a 283:340 ratio. For example,
        // widthPixels 1080 gives cardWidth 270, and 270 / 283 * 340 = 324.38, so cardHeight is
        // 324.
        int cardWidth = dm.widthPixels / 4;
        int cardHeight = (int) (cardWidth / 283f * 340f);
        cardAdapter = new CardAdapter(this, new ArrayList<CardAdapter.CardItem>(), cardHeight, cardWidth, new CardAdapter.OnCardSelectListener() {
            @Override
            public void onCardSelected(String cardId, int cardIndex) {
                Picasso.with(DonateCardsActivity.this).load(R.drawable.auto_donate_on).into(autoCtrlView);
                autoCtrlView.setTag("on");
                selectedCardId = cardId;
                selectedCardIndex = cardIndex;
            }
        });
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 4);
        cardList.setAdapter(cardAdapter);
        cardList.setLayoutManager(layoutManager);
    }

    private void loadCardList() {
        AssistManager.getInstance().getRequestCard(new CloudAssistClient.ResultCallback() {
            @Override
            public void onResult(int code, CloudAssistClient.ApiResult result) {
                if (result.isSuccess()) {
                    CloudAssistClient.CardInfoResult res = (CloudAssistClient.CardInfoResult) result;
                    List<AppConstants.CardInfo> cardList = res.cardInfo.getCardList();
                    // A null list returns before setupAutoDonateClick and stopLoadingAnimations
                    // run, so the control gets no click listener.
                    if (cardList == null) {
                        Toast.makeText(DonateCardsActivity.this, "无法获取求卡列表信息", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Items are appended to the adapter's existing list rather than replacing it.
                    for (int i = 0; i < cardList.size(); i++) {
                        CardAdapter.CardItem item = new CardAdapter.CardItem();
                        item.setCard(res.cardInfo.getCardList().get(i));
                        cardAdapter.getCards().add(item);
                    }
                    // The server's selected card is highlighted only when auto requesting is on.
                    // selectedCardId takes the server value in both cases, so enabling again can
                    // reuse it without a new pick.
                    if (res.cardInfo.autoDonate) {
                        cardAdapter.setSelectedId(res.cardInfo.selectedCardId);
                    } else {
                        cardAdapter.setSelectedId("");
                    }
                    selectedCardId = res.cardInfo.selectedCardId;
                    cardAdapter.notifyDataSetChanged();

                    if (res.cardInfo.autoDonate) {
                        autoCtrlView.setTag("on");
                        Picasso.with(DonateCardsActivity.this).load(R.drawable.auto_donate_on).into(autoCtrlView);
                    } else {
                        autoCtrlView.setTag("off");
                        Picasso.with(DonateCardsActivity.this).load(R.drawable.auto_donate_off).into(autoCtrlView);
                    }
                    // Attaching the listener here means the control does nothing until the current
                    // state is known.
                    setupAutoDonateClick();
                    stopLoadingAnimations();
                } else {
                    Toast.makeText(DonateCardsActivity.this, "无法获取求卡列表信息", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupAutoDonateClick() {
        autoCtrlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the only record of the state. "on" asks the server to disable the
                // feature and, on success, clears the highlight.
                if (autoCtrlView.getTag().equals("on")) {
                    AssistManager.getInstance().disableRequestCard(new CloudAssistClient.ResultCallback() {
                        @Override
                        public void onResult(int code, CloudAssistClient.ApiResult result) {
                            if (result.isSuccess()) {
                                Picasso.with(DonateCardsActivity.this).load(R.drawable.auto_donate_off).into(autoCtrlView);
                                autoCtrlView.setTag("off");
                                clearSelectedCard();
                            } else {
                                Toast.makeText(DonateCardsActivity.this, "关闭自动求卡失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // Enabling needs a card id, either from a tap in the grid or from the server's
                    // last selection.
                    if (TextUtils.isEmpty(selectedCardId)) {
                        Toast.makeText(DonateCardsActivity.this, "请选择卡片", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AssistManager.getInstance().setRequestCard(selectedCardId, new CloudAssistClient.ResultCallback() {
                        @Override
                        public void onResult(int result, CloudAssistClient.ApiResult res) {
                            if (!res.isSuccess()) {
                                Toast.makeText(DonateCardsActivity.this, "设置自动求卡失败", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            cardAdapter.notifyDataSetChanged();
                            cardAdapter.setSelectedId(selectedCardId);
                            Toast.makeText(DonateCardsActivity.this, "设置自动求卡成功", Toast.LENGTH_SHORT).show();
                            Picasso.with(DonateCardsActivity.this).load(R.drawable.auto_donate_on).into(autoCtrlView);
                            autoCtrlView.setTag("on");
                        }
                    });
                }
            }
        });
    }

    private void clearSelectedCard() {
        // notifyItemChanged only schedules a rebind. When the row is redrawn, the selected id is
        // already "", so it draws unselected.
        for (int i = 0; i < cardAdapter.getItemCount(); i++) {
            if (cardAdapter.getSelectedId().equals(cardAdapter.getCards().get(i).getCard().getId())) {
                cardAdapter.notifyItemChanged(i);
            }
        }
        cardAdapter.setSelectedId("");
    }

    /**
     * 开始加载动画
     */
    private void startLoadingAnimation() {
        // The first upward move starts 200 ms after the overlay is added.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startUpAnimation();
            }
        }, 200);
    }

    private void stopLoadingAnimations() {
        // The null checks cover a result that arrives before the overlay or an animation exists.
        if(upAnimation != null) {
            upAnimation.cancel();
        }
        if(downAnimation != null) {
            downAnimation.cancel();
        }
        if(loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void startUpAnimation() {
        if (upAnimation == null) {
            // The cast requires the anim resource's root element to be a translate animation.
            upAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.loading_up_ani);
            upAnimation.setAnimationListener(this);
        }
        if (loadingImage != null) {
            loadingImage.startAnimation(upAnimation);
        }
    }

    private void startDownAnimation() {
        if (downAnimation == null) {
            downAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.loading_down_ani);
            downAnimation.setAnimationListener(this);
        }
        if (loadingImage != null) {
            loadingImage.startAnimation(downAnimation);
        }
    }

    void showLoading() {
        // The layout is inflated without a parent, then added to mainLayout filling it. initViews
        // must have set mainLayout first.
        loadingLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.donate_card_loading, null);
        loadingImage = loadingLayout.findViewById(R.id.loading_img);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        );
        mainLayout.addView(loadingLayout, params);
        startLoadingAnimation();
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Comparing identity against the two fields makes the image alternate up, down, up until
        // stopLoadingAnimations cancels them.
        if (animation == upAnimation) {
            startDownAnimation();
        } else if (animation == downAnimation) {
            startUpAnimation();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate_cards);
        initViews();
        // The request is sent before the overlay is shown, so the overlay appears while the result
        // is pending.
        loadCardList();
        showLoading();
    }

    public void onClickBack(View v) {
        finish();
    }
}
