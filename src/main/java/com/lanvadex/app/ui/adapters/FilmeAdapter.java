/*
 * Shows films as focusable cards with a poster, title, category and favorite star, suited to
 * remote-control navigation. setFilmes diffs the old and new lists with DiffUtil so only changed
 * cards rebind, and bind stores the film on the holder for the key handler. A tap or a short
 * confirm-key press opens the film through OnFilmeClickListener. Tapping the star, or holding a
 * confirm key for four seconds, flips the film's favorite flag in place and reports it through
 * OnFilmeFavoriteListener. The long press relies on a main-looper Handler and two flags that stop
 * the following key-up from also opening the film.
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
import com.lanvadex.app.data.Filme;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter para lista de filmes.
 */
public class FilmeAdapter extends RecyclerView.Adapter<FilmeAdapter.FilmeViewHolder> {

    /**
     * After setFilmes this is the adapter's own list copy; the diff callback and click handlers
     * index into it by adapter position.
     */
    private List<Filme> filmes = new ArrayList<>();
    /**
     * Listeners are read when an event happens, not when a card is bound, so setting them after
     * binding still takes effect. While favoriteListener is null, the star tap and the long press
     * do nothing.
     */
    private OnFilmeClickListener listener;
    private OnFilmeFavoriteListener favoriteListener;

    public interface OnFilmeClickListener {
        void onFilmeClick(Filme filme);
    }

    public interface OnFilmeFavoriteListener {
        void onFilmeFavorite(Filme filme, boolean isFavorite);
    }

    public void setFilmes(List<Filme> filmes) {
        // Copies the incoming list so later changes to the caller's list cannot desync the adapter
        // from the diff it dispatched. A null list is treated as empty, which removes every card.
        List<Filme> oldList = this.filmes == null ? new ArrayList<>() : this.filmes;
        List<Filme> newList = filmes != null ? new ArrayList<>(filmes) : new ArrayList<>();
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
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
                // Identity is the film id. Equal ids with changed fields count as the same item,
                // so its card is rebound in place rather than removed and reinserted.
                return oldList.get(oldItemPosition).getId() == newList.get(newItemPosition).getId();
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                Filme oldItem = oldList.get(oldItemPosition);
                Filme newItem = newList.get(newItemPosition);
                // Every field the card shows, plus url and ordem, is compared, so a change to any
                // of them rebinds the card; strings go through safeEquals so null fields compare
                // without throwing.
                return safeEquals(oldItem.getNome(), newItem.getNome())
                        && safeEquals(oldItem.getUrl(), newItem.getUrl())
                        && safeEquals(oldItem.getLogoUrl(), newItem.getLogoUrl())
                        && safeEquals(oldItem.getCategoria(), newItem.getCategoria())
                        && oldItem.getOrdem() == newItem.getOrdem()
                        && oldItem.isFavoritado() == newItem.isFavoritado();
            }
        });
        // The new list must be in place before dispatching, because the dispatched updates trigger
        // onBindViewHolder calls that read from filmes.
        this.filmes = newList;
        diffResult.dispatchUpdatesTo(this);
    }

    @NonNull
    @Override
    public FilmeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_filme, parent, false);
        return new FilmeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FilmeViewHolder holder, int position) {
        Filme filme = filmes.get(position);
        holder.bind(filme);
    }

    @Override
    public int getItemCount() {
        return filmes.size();
    }

    class FilmeViewHolder extends RecyclerView.ViewHolder {
        private MaterialCardView card;
        private ImageView imagePoster;
        private TextView textTitulo;
        private TextView textCategoria;
        private ImageView iconFavorite;
        private Filme boundFilme;

        /** Handler for detecting long-press on the confirm keys */
        private final Handler keyHandler = new Handler(Looper.getMainLooper());
        /**
         * How long a confirm key must stay down before the favorite toggles; releasing earlier
         * cancels it.
         */
        private static final long LONG_PRESS_FAVORITE_MS = 4000; // 4 seconds
        /**
         * Pending toggle for the current key press, kept so that key-up or a new key-down can
         * cancel it before it runs.
         */
        private Runnable longPressRunnable;
        /**
         * Set by the runnable when the hold completes; key-up checks it to decide whether to
         * consume the event.
         */
        private boolean longPressTriggered = false;
        /** When true, the next focus-click should be ignored (because long-press just toggled). */
        private boolean suppressNextClick = false;

        FilmeViewHolder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card_filme);
            imagePoster = itemView.findViewById(R.id.image_filme_poster);
            textTitulo = itemView.findViewById(R.id.text_filme_titulo);
            textCategoria = itemView.findViewById(R.id.text_filme_categoria);
            iconFavorite = itemView.findViewById(R.id.icon_filme_favorite);

            // Click handler for normal click (focus + enter)
            card.setOnClickListener(v -> {
                // The flag is cleared as the click is swallowed, so only one click is skipped per
                // long press.
                if (suppressNextClick) {
                    suppressNextClick = false;
                    return;
                }
                // getAdapterPosition returns NO_POSITION while the card is being removed or the
                // list is updating, so clicks in that window are ignored rather than indexing into
                // filmes.
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onFilmeClick(filmes.get(getAdapterPosition()));
                }
            });

            // Click handler for favorite icon
            iconFavorite.setOnClickListener(v -> {
                if (favoriteListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // Flips the flag on the film object itself, which is the same object the
                    // caller passed because setFilmes copies only references. It then redraws just
                    // the icon without notifying the adapter.
                    Filme filme = filmes.get(getAdapterPosition());
                    boolean newState = !filme.isFavoritado();
                    filme.setFavoritado(newState);
                    favoriteListener.onFilmeFavorite(filme, newState);
                    updateFavoriteIcon(newState);
                }
            });

            // Focus handling
            card.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // A focused card is raised and outlined so the D-pad position is visible; on
                    // focus loss it drops to elevation 2 with no stroke.
                    card.setCardElevation(8f);
                    card.setStrokeWidth(3);
                    card.setStrokeColor(itemView.getContext().getColor(R.color.agora_azul));
                } else {
                    card.setCardElevation(2f);
                    card.setStrokeWidth(0);
                }
            });

            // Long-press DPAD CENTER / ENTER → toggle favorite
            card.setOnKeyListener((v, keyCode, event) -> {
                // Only confirm keys are handled, and only when a favorite listener is set and a
                // film is bound; anything else falls through to normal key handling.
                if (!isConfirmKey(keyCode) || favoriteListener == null || boundFilme == null) {
                    return false;
                }

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Holding a key sends repeated ACTION_DOWN events. Restarting the timer on
                    // each one would keep the four-second hold from ever completing.
                    if (event.getRepeatCount() > 0) return false; // ignore auto-repeat

                    longPressTriggered = false;

                    // Cancel any previous runnable before setting a new one
                    if (longPressRunnable != null) {
                        keyHandler.removeCallbacks(longPressRunnable);
                    }

                    // Runs only if the key is still down after LONG_PRESS_FAVORITE_MS. It toggles
                    // the bound film the same way the star tap does and raises both flags so the
                    // coming key-up and click are swallowed.
                    longPressRunnable = () -> {
                        if (boundFilme != null && favoriteListener != null) {
                            boolean newState = !boundFilme.isFavoritado();
                            boundFilme.setFavoritado(newState);
                            favoriteListener.onFilmeFavorite(boundFilme, newState);
                            updateFavoriteIcon(newState);
                            longPressTriggered = true;
                            suppressNextClick = true; // prevent the click listener from doing anything
                        }
                    };
                    keyHandler.postDelayed(longPressRunnable, LONG_PRESS_FAVORITE_MS);
                    // Return false so that the OnClickListener still receives this key
                    // and does its normal focus + enter action on short press.
                    return false;

                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Releasing the key before the delay removes the pending toggle, so a short
                    // press never changes the favorite.
                    if (longPressRunnable != null) {
                        keyHandler.removeCallbacks(longPressRunnable);
                    }

                    // Example: key down at t=0, toggle runs at t=4000, key up at t=4500 finds the
                    // flag set, clears both flags and returns true, so no click opens the film. A
                    // key up at t=1000 instead cancels the toggle and returns false.
                    if (longPressTriggered) {
                        longPressTriggered = false;
                        // The click is consumed here, so the next real click must not be suppressed
                        suppressNextClick = false;
                        // Consume ACTION_UP so the OnClickListener does NOT also fire
                        return true;
                    }
                    // Short press → not consumed, let OnClickListener handle it normally
                    return false;
                }
                return false;
            });
        }

        void bind(Filme filme) {
            // Kept for the long-press runnable, which acts on whichever film is bound when it
            // fires rather than on an adapter position.
            this.boundFilme = filme;
            textTitulo.setText(filme.getNome());
            textCategoria.setText(filme.getCategoria());

            // Favorite icon state
            updateFavoriteIcon(filme.isFavoritado());

            // Load logo image via Glide
            if (filme.getLogoUrl() != null && !filme.getLogoUrl().isEmpty()) {
                // A null or empty logo URL skips loading. Otherwise the image is decoded at 320 by
                // 180, and the film icon shows while loading and on failure.
                Glide.with(itemView.getContext())
                        .load(filme.getLogoUrl())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC) // Cache em disco automático
                        .format(DecodeFormat.PREFER_RGB_565) // Usa menos memória RAM
                        .skipMemoryCache(false)
                        .thumbnail(0.2f) // Carrega uma versão reduzida enquanto baixa a imagem completa
                        .override(320, 180) // Redimensiona para o tamanho do card
                        .dontAnimate() // Remove fades para entrar imediatamente
                        .placeholder(R.drawable.ic_movies)
                        .error(R.drawable.ic_movies)
                        .centerCrop()
                        .into(imagePoster);
            } else {
                // Cancels any request still loading into this recycled view, so a logo for the
                // previously bound film cannot land on top of the placeholder.
                Glide.with(itemView.getContext()).clear(imagePoster);
                imagePoster.setImageResource(R.drawable.ic_movies);
            }
        }

        private void updateFavoriteIcon(boolean isFavorite) {
            // Favorites get a filled star tinted yellow; all other films get an outlined star
            // tinted white.
            iconFavorite.setImageResource(isFavorite ? R.drawable.ic_star : R.drawable.ic_star_border);
            iconFavorite.setColorFilter(isFavorite ? Color.YELLOW : Color.WHITE);
        }

        private boolean isConfirmKey(int keyCode) {
            // D-pad center, Enter, gamepad A and numeric-keypad Enter all count as confirm keys
            // for the long press.
            return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_BUTTON_A
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
        }
    }

    public void setOnFilmeClickListener(OnFilmeClickListener listener) {
        this.listener = listener;
    }

    public void setOnFilmeFavoriteListener(OnFilmeFavoriteListener listener) {
        this.favoriteListener = listener;
    }

    /**
     * Null-safe string equality: two nulls are equal, and a null is never equal to a string.
     */
    private boolean safeEquals(String a, String b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }
}
