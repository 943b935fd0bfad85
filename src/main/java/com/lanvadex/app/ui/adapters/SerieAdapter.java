/*
 * Shows a list of Serie items in a RecyclerView. Each card has a poster, a title, season and
 * episode counts, a category and a favorite star. setSeries swaps in a copy of the new list and
 * diffs it against the old one, so only changed rows are rebound, and onBindViewHolder hands each
 * item to its holder's bind. A favorite can be toggled by tapping the star, or by holding a
 * confirm key on the card for four seconds. Both paths flip the Serie's flag in place before
 * notifying the favorite listener, and neither runs while that listener is null.
 */
package com.lanvadex.app.ui.adapters;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvadex.app.R;
import com.lanvadex.app.data.Serie;
import com.lanvadex.app.data.SeriesRepository;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class SerieAdapter extends RecyclerView.Adapter<SerieAdapter.SerieViewHolder> {

    public interface OnSerieClickListener {
        void onSerieClick(Serie serie);
    }

    public interface OnSerieFavoriteListener {
        void onSerieFavorite(Serie serie, boolean favoritada);
    }

    /**
     * This is the adapter's own list, made in setSeries. Holders read it by adapter position, so
     * it must be replaced only together with dispatching a diff.
     */
    private List<Serie> series = new ArrayList<>();
    private OnSerieClickListener listener;
    private OnSerieFavoriteListener favoriteListener;

    public void setSeries(List<Serie> novasSeries) {
        // The previous list is captured before the field is reassigned so the callback compares
        // old against new. A null argument counts as empty, so setSeries(null) removes every row.
        final List<Serie> oldList = series == null ? new ArrayList<>() : series;
        // Only the list is copied, not the Serie objects in it. Later adds or removals on the
        // caller's list do not reach the adapter until setSeries is called again.
        final List<Serie> newList = novasSeries != null ? new ArrayList<>(novasSeries) : new ArrayList<>();
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return newList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Rows are matched by id alone, so a Serie that keeps its id but changes its name
                // is rebound in place rather than removed and reinserted.
                return oldList.get(oldItemPosition).getId() == newList.get(newItemPosition).getId();
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                Serie oldItem = oldList.get(oldItemPosition);
                Serie newItem = newList.get(newItemPosition);
                // Only the episode count is compared, not the episodes themselves. Replacing one
                // episode with another keeps 3 == 3, so the row is not rebound. getEpisodios must
                // not return null here.
                return safe(oldItem.getNome()).equals(safe(newItem.getNome()))
                        && safe(oldItem.getCategoria()).equals(safe(newItem.getCategoria()))
                        && safe(oldItem.getLogoUrl()).equals(safe(newItem.getLogoUrl()))
                        && oldItem.getEpisodios().size() == newItem.getEpisodios().size()
                        && oldItem.isFavoritada() == newItem.isFavoritada();
            }
        });
        // The field is set before dispatching so that any bind caused by the notifications reads
        // the new list.
        series = newList;
        diff.dispatchUpdatesTo(this);
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    @NonNull
    @Override
    public SerieViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_serie, parent, false);
        return new SerieViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SerieViewHolder holder, int position) {
        holder.bind(series.get(position));
    }

    @Override
    public int getItemCount() {
        return series.size();
    }

    class SerieViewHolder extends RecyclerView.ViewHolder {
        /**
         * How long, in milliseconds, a confirm key must stay down before the favorite toggles.
         */
        private static final long LONG_PRESS_FAVORITE_MS = 4000L;
        private final MaterialCardView card;
        private final ImageView imagePoster;
        private final TextView textTitulo;
        private final TextView textMeta;
        private final TextView textCategoria;
        private final ImageView iconFavorite;
        /**
         * This handler runs the long-press runnable on the main thread, where it can update the
         * icon view.
         */
        private final Handler keyHandler = new Handler(Looper.getMainLooper());
        /**
         * This is set on every bind. Unlike the click and star handlers, the key path uses it
         * instead of looking up the adapter position.
         */
        private Serie boundSerie;
        private Runnable longPressRunnable;
        /**
         * Records that the delayed toggle already ran during the current press, so the release can
         * be consumed.
         */
        private boolean longPressTriggered = false;
        /**
         * When set, the card's next click is swallowed once instead of opening the series.
         */
        private boolean suppressNextClick = false;

        SerieViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card_serie);
            imagePoster = itemView.findViewById(R.id.image_serie_poster);
            textTitulo = itemView.findViewById(R.id.text_serie_titulo);
            textMeta = itemView.findViewById(R.id.text_serie_meta);
            textCategoria = itemView.findViewById(R.id.text_serie_categoria);
            iconFavorite = itemView.findViewById(R.id.icon_serie_favorite);

            card.setOnClickListener(v -> {
                if (suppressNextClick) {
                    suppressNextClick = false;
                    return;
                }
                // Adapter position is NO_POSITION while the holder is being removed or before a
                // pending update is laid out; clicks are dropped then.
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onSerieClick(series.get(getAdapterPosition()));
                }
            });

            iconFavorite.setOnClickListener(v -> {
                if (favoriteListener == null || getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                Serie serie = series.get(getAdapterPosition());
                // The Serie object is changed directly, so the caller's object sees the new flag
                // too. The icon is redrawn here rather than through a notify.
                boolean next = !serie.isFavoritada();
                serie.setFavoritada(next);
                updateFavoriteIcon(next);
                favoriteListener.onSerieFavorite(serie, next);
            });

            // Focus styling for D-pad navigation: focused cards are raised and outlined, unfocused
            // ones return to a low elevation with no stroke.
            card.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    card.setCardElevation(8f);
                    card.setStrokeWidth(3);
                    card.setStrokeColor(itemView.getContext().getColor(R.color.agora_azul));
                } else {
                    card.setCardElevation(2f);
                    card.setStrokeWidth(0);
                }
            });

            // Holding a confirm key toggles the favorite after a delay
            card.setOnKeyListener((v, keyCode, event) -> {
                // Keys that are not confirm keys fall through to default handling.
                if (!isConfirmKey(keyCode)) {
                    return false;
                }
                if (favoriteListener == null || boundSerie == null) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Auto-repeat downs are ignored so the countdown starts only on the first
                    // down. Otherwise each repeat would restart the four seconds.
                    if (event.getRepeatCount() > 0) {
                        return false;
                    }
                    longPressTriggered = false;
                    // A runnable left from an earlier press is cancelled so at most one toggle is
                    // pending.
                    if (longPressRunnable != null) {
                        keyHandler.removeCallbacks(longPressRunnable);
                    }
                    longPressRunnable = () -> {
                        // The listener may have been cleared during the four-second wait.
                        if (boundSerie == null || favoriteListener == null) {
                            return;
                        }
                        boolean next = !boundSerie.isFavoritada();
                        boundSerie.setFavoritada(next);
                        updateFavoriteIcon(next);
                        favoriteListener.onSerieFavorite(boundSerie, next);
                        longPressTriggered = true;
                        // This guards against a click still arriving for this press after the
                        // toggle.
                        suppressNextClick = true;
                    };
                    keyHandler.postDelayed(longPressRunnable, LONG_PRESS_FAVORITE_MS);
                    // Not consuming the down lets the view's own press handling continue, so a
                    // short press still clicks the card.
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // A release before four seconds cancels the pending toggle, and the press ends
                    // as a normal click.
                    if (longPressRunnable != null) {
                        keyHandler.removeCallbacks(longPressRunnable);
                    }
                    if (longPressTriggered) {
                        longPressTriggered = false;
                        // No click follows a consumed release, so none is left to suppress.
                        suppressNextClick = false;
                        // Consuming the release after a toggle keeps it from also opening the
                        // series.
                        return true;
                    }
                }
                return false;
            });
        }

        void bind(Serie serie) {
            boundSerie = serie;
            textTitulo.setText(serie.getNome());
            int seasons = SeriesRepository.contarTemporadas(serie);
            // For example, 2 seasons and 20 episodes give "Temporadas: 2 • Episódios: 20".
            textMeta.setText("Temporadas: " + seasons + " • Episódios: " + serie.getEpisodios().size());
            textCategoria.setText(serie.getCategoria());
            updateFavoriteIcon(serie.isFavoritada());

            // Only a non-empty URL is loaded. The image is decoded at 320x180 in RGB_565 with a
            // 20% thumbnail first, and ic_series is shown while loading or on error.
            if (serie.getLogoUrl() != null && !serie.getLogoUrl().isEmpty()) {
                Glide.with(itemView.getContext())
                        .load(serie.getLogoUrl())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .skipMemoryCache(false)
                        .thumbnail(0.2f)
                        .override(320, 180)
                        .dontAnimate()
                        .placeholder(R.drawable.ic_series)
                        .error(R.drawable.ic_series)
                        .centerCrop()
                        .into(imagePoster);
            } else {
                // Clearing cancels any load left on this recycled view from a previous Serie,
                // which could otherwise overwrite the default icon later.
                Glide.with(itemView.getContext()).clear(imagePoster);
                imagePoster.setImageResource(R.drawable.ic_series);
            }
        }

        private void updateFavoriteIcon(boolean favoritada) {
            iconFavorite.setImageResource(favoritada ? R.drawable.ic_star : R.drawable.ic_star_border);
            iconFavorite.setColorFilter(favoritada ? Color.YELLOW : Color.WHITE);
        }

        private boolean isConfirmKey(int keyCode) {
            // D-pad center, Enter, numpad Enter and gamepad A all count as confirm.
            return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || keyCode == KeyEvent.KEYCODE_BUTTON_A;
        }
    }

    /**
     * With a null listener, card clicks do nothing.
     */
    public void setOnSerieClickListener(OnSerieClickListener listener) {
        this.listener = listener;
    }

    /**
     * With a null listener, both the star tap and the long press are disabled.
     */
    public void setOnSerieFavoriteListener(OnSerieFavoriteListener favoriteListener) {
        this.favoriteListener = favoriteListener;
    }
}
