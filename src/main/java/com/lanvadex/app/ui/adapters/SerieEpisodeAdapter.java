/*
 * Lists SerieEpisode items, each with a season/episode label, a title, a category and a watched
 * flag. setEpisodes diffs the old and new lists, matches rows by URL and rebinds a row when its
 * shown fields or flag change. Tapping the card reports the episode to the click listener. Tapping
 * the flag icon flips the episode's watched state in place, redraws the icon, and then notifies
 * the toggle listener if one is set. Unlike the favorite star in the series list, the flag toggles
 * locally even with no listener attached.
 */
package com.lanvadex.app.ui.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvadex.app.R;
import com.lanvadex.app.data.SerieEpisode;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class SerieEpisodeAdapter extends RecyclerView.Adapter<SerieEpisodeAdapter.EpisodeViewHolder> {

    public interface OnEpisodeClickListener {
        void onEpisodeClick(SerieEpisode episode);
    }

    public interface OnEpisodeFlagToggleListener {
        void onEpisodeFlagToggle(SerieEpisode episode, boolean assistido);
    }

    private List<SerieEpisode> episodes = new ArrayList<>();
    private OnEpisodeClickListener listener;
    private OnEpisodeFlagToggleListener flagToggleListener;

    public void setEpisodes(List<SerieEpisode> novosEpisodios) {
        final List<SerieEpisode> oldList = episodes == null ? new ArrayList<>() : episodes;
        // A null argument counts as empty. Only the list is copied, so the episode objects are
        // shared with the caller.
        final List<SerieEpisode> newList = novosEpisodios != null ? new ArrayList<>(novosEpisodios) : new ArrayList<>();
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
                SerieEpisode oldItem = oldList.get(oldItemPosition);
                SerieEpisode newItem = newList.get(newItemPosition);
                // Rows are matched by URL, with null treated as empty. Two episodes without a URL
                // therefore count as the same item, and a changed URL shows as a removal plus an
                // insertion.
                return safe(oldItem.getUrl()).equals(safe(newItem.getUrl()));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                SerieEpisode oldItem = oldList.get(oldItemPosition);
                SerieEpisode newItem = newList.get(newItemPosition);
                // Any change to the label fields, the category or the watched flag rebinds the
                // row.
                return safe(oldItem.getNomeExibicao()).equals(safe(newItem.getNomeExibicao()))
                        && oldItem.getTemporada() == newItem.getTemporada()
                        && oldItem.getEpisodio() == newItem.getEpisodio()
                        && safe(oldItem.getCategoria()).equals(safe(newItem.getCategoria()))
                        && oldItem.isAssistido() == newItem.isAssistido();
            }
        });
        // The field is assigned before dispatching so binds triggered by the notifications read
        // the new list.
        episodes = newList;
        diff.dispatchUpdatesTo(this);
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_serie_episode, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        holder.bind(episodes.get(position));
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder {
        private final MaterialCardView card;
        private final TextView textTemporadaEpisodio;
        private final TextView textTitulo;
        private final TextView textCategoria;
        private final ImageView iconFlag;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card_episode);
            textTemporadaEpisodio = itemView.findViewById(R.id.text_temporada_episodio);
            textTitulo = itemView.findViewById(R.id.text_episode_titulo);
            textCategoria = itemView.findViewById(R.id.text_episode_categoria);
            iconFlag = itemView.findViewById(R.id.icon_episode_flag);

            card.setOnClickListener(v -> {
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onEpisodeClick(episodes.get(getAdapterPosition()));
                }
            });

            iconFlag.setOnClickListener(v -> {
                // Taps are dropped while the holder has no adapter position, during removal or
                // before a pending update is laid out.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                SerieEpisode episode = episodes.get(getAdapterPosition());
                boolean next = !episode.isAssistido();
                // The shared episode object is changed directly and the icon redrawn without a
                // notify. The state changes even when flagToggleListener is null.
                episode.setAssistido(next);
                updateFlagIcon(next);
                if (flagToggleListener != null) {
                    flagToggleListener.onEpisodeFlagToggle(episode, next);
                }
            });

            // Focus is shown only by an outline; elevation stays as it is.
            card.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    card.setStrokeWidth(3);
                    card.setStrokeColor(itemView.getContext().getColor(R.color.agora_azul));
                } else {
                    card.setStrokeWidth(0);
                }
            });
        }

        void bind(SerieEpisode episode) {
            // For example, season 1 and episode 12 give "S01 E12".
            String labelTemporada = "S" + twoDigits(episode.getTemporada()) + " E" + twoDigits(episode.getEpisodio());
            textTemporadaEpisodio.setText(labelTemporada);
            textTitulo.setText(episode.getNomeExibicao());
            textCategoria.setText(episode.getCategoria());
            updateFlagIcon(episode.isAssistido());
        }

        private String twoDigits(int value) {
            // Zero or negative numbers render as "00". Values of 100 or more keep all their
            // digits, so 105 gives "105".
            if (value <= 0) {
                return "00";
            }
            return value < 10 ? "0" + value : String.valueOf(value);
        }

        private void updateFlagIcon(boolean assistido) {
            iconFlag.setImageResource(assistido ? R.drawable.ic_flag : R.drawable.ic_flag_outline);
            // Watched episodes show a filled flag tinted with the fixed hex color; unwatched ones
            // show an outline in white.
            iconFlag.setColorFilter(assistido ? Color.parseColor("#FFC107") : Color.WHITE);
        }
    }

    /**
     * With a null listener, card taps do nothing.
     */
    public void setOnEpisodeClickListener(OnEpisodeClickListener listener) {
        this.listener = listener;
    }

    /**
     * With a null listener, the flag still toggles on screen and on the object, but nothing is
     * reported.
     */
    public void setOnEpisodeFlagToggleListener(OnEpisodeFlagToggleListener flagToggleListener) {
        this.flagToggleListener = flagToggleListener;
    }
}
