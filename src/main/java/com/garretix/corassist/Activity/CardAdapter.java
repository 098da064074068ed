package com.garretix.corassist.Activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.garretix.corassist.R;
import com.garretix.corassist.App.AssistManager;
import com.garretix.corassist.App.CloudAssistClient;
import com.garretix.corassist.common.AppConstants;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Card grid where the card whose id equals selectedId carries the choose mark. While selectedId is
 * null, no card is marked. The mark moves only after the server accepts the new card.
 */
class CardAdapter extends RecyclerView.Adapter {

    private List<CardItem> cards;
    private Context context;

    private final int cardWidth;
    private final int cardHeight;

    private String selectedId;
    private int selectedPosition;

    private OnCardSelectListener listener;

    public interface OnCardSelectListener {
        void onCardSelected(String cardId, int position);
    }

    public static class CardItem {

        private AppConstants.CardInfo card;

        public AppConstants.CardInfo getCard() {
            return card;
        }

        public void setCard(AppConstants.CardInfo card) {
            this.card = card;
        }
    }


    /**
     * Height comes before width in the arguments.
     */
    public CardAdapter(Context context, List<CardItem> cards, int cardHeight, int cardWidth, OnCardSelectListener listener) {
        this.context = context;
        this.cards = cards;
        this.cardHeight = cardHeight;
        this.cardWidth = cardWidth;
        this.listener = listener;
    }

    public List<CardItem> getCards() {
        return cards;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    public String getSelectedId() {
        return selectedId;
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int position) {
        return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_donate_cards_card_item, parent, false), cardHeight, cardWidth);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        CardViewHolder cardViewHolder = (CardViewHolder) holder;

        Picasso.with(holder.itemView.getContext()).load(cards.get(position).getCard().getImageUrl()).fit().placeholder(R.drawable.card_default)
                .error(R.drawable.card_default).into(cardViewHolder.cardImage);

        //选中标记
        if (cards.get(position).getCard().getId().equals(selectedId)) {
            Picasso.with(holder.itemView.getContext()).load(R.drawable.choose).into(cardViewHolder.chooseIcon);
            cardViewHolder.chooseIcon.setVisibility(View.VISIBLE);
            // selectedPosition is learnt during binding, so it holds the marked card's position
            // only after that row has been bound.
            selectedPosition = position;
        } else {
            cardViewHolder.chooseIcon.setVisibility(View.GONE);
        }

        //卡片点击设置
        final int adapterPosition = cardViewHolder.getAdapterPosition();
        cardViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AssistManager.getInstance().setRequestCard(cards.get(adapterPosition).getCard().getId(),new CloudAssistClient.ResultCallback() {
                    public void onResult(int statusCode, CloudAssistClient.ApiResult result) {
                        if ( !result.isSuccess() ){
                            Toast.makeText(context, "设置自动求卡失败", Toast.LENGTH_SHORT).show();
                        }else {

                            // Reached only after the server accepts. Both rows are rebound so the
                            // mark moves, and the old position is notified before selectedPosition
                            // is overwritten.
                            selectedId = (cards.get(adapterPosition)).getCard().getId();
                            notifyItemChanged(selectedPosition);
                            notifyItemChanged(adapterPosition);
                            selectedPosition=adapterPosition;
                            Toast.makeText(context, "设置自动求卡成功", Toast.LENGTH_SHORT).show();
                            listener.onCardSelected(selectedId,selectedPosition);
                        }
                    }
                });
            }
        });
    }

    class CardViewHolder extends RecyclerView.ViewHolder {

        ImageView chooseIcon;
        ImageView cardImage;

        public CardViewHolder(View itemView, int cardHeight, int cardWidth) {
            super(itemView);
            chooseIcon = itemView.findViewById(R.id.iv_choose);
            cardImage = itemView.findViewById(R.id.iv_card);

            // Every card image gets the fixed size passed to the adapter.
            cardImage.getLayoutParams().height = cardHeight;
            cardImage.getLayoutParams().width = cardWidth;
        }
    }
}
