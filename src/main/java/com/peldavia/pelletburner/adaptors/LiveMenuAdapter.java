/*
 * Shows editable live-menu values in a RecyclerView. Each bound row starts a background read of
 * its current value from LiveMenuController and fills the field when the read returns. The
 * EditText tag holds the newest read task for that field, so a task that finishes after the view
 * was rebound drops its result. Saving is handed to LiveMenuAdapterListeners with the item's UDP
 * command and the typed text. Both setSaving and a read-only flag disable the save button.
 */
package com.peldavia.pelletburner.adaptors;

import android.os.AsyncTask;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.common.utils.Utils;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.controllers.LiveMenuController;
import com.peldavia.pelletburner.model.LiveMenuItem;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class LiveMenuAdapter extends RecyclerView.Adapter<LiveMenuAdapter.ViewHolder> {

    private List<LiveMenuItem> items;

    private LiveMenuAdapterListeners listener;
    /**
     * While true, every save button is dimmed and has no click handler.
     */
    private boolean isSaving = false;

    public LiveMenuAdapter(List<LiveMenuItem> items, LiveMenuAdapterListeners listener){
        this.items = items;
        this.listener = listener;
    }

    public interface LiveMenuAdapterListeners{
        void onSave(String udpCommand, String value);
    }

    /**
     * Rebinds all rows so the button state updates, which also starts a fresh value read for every
     * visible row.
     */
    public void setSaving(boolean saving){
        isSaving = saving;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.devoperation_live_menu_list_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final LiveMenuItem item = items.get(position);

        // The raw input-type character is shown next to the name, for example "name (d)".
        String name = item.getNameId()+" ("+item.getInputType()+")";

        holder.title.setText(name);

        // 'i' allows integers, 'd' decimals and 's' plain text without suggestions; any other type
        // falls back to integer input.
        switch (item.getInputType()){
            case 'i':
                holder.value.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 'd':
                holder.value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case 's':
                holder.value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
                default:
                    holder.value.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
        }

        GetUdpDataModal modal = new GetUdpDataModal(item.getFunctionId(), item.getUdpCommand());

        GetUdpDataTask task = new GetUdpDataTask(holder.progress, holder.value);
        // The tag is set before execute so that onPostExecute can check whether it is still the
        // newest task for this field.
        holder.value.setTag(task);
        task.execute(modal);

        holder.created.setText(Utils.getDate(item.getCreatedDate(), "dd/MM/yyyy"));

        if (!isSaving) {
            holder.bSave.setAlpha(1f);
            holder.bSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reads the text at click time, so whatever is in the field then is sent,
                        // whether typed or fetched.
                        listener.onSave(item.getUdpCommand(), holder.value.getText().toString());
                    }
                }
            });
        } else {
            holder.bSave.setAlpha(0.6f);
            holder.bSave.setOnClickListener(null);
        }

        // A read-only value of 1 disables editing and overrides the save button setup above, even
        // when no save is running.
        holder.value.setEnabled(item.getReadOnly() != 1);
        if (item.getReadOnly() == 1){
            holder.bSave.setAlpha(0.6f);
            holder.bSave.setOnClickListener(null);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        public TextView title, created;
        public EditText value;
        public ProgressBar progress;
        public Button bSave;

        public ViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.live_menu_item_name);
            value = (EditText) itemView.findViewById(R.id.live_menu_item_value);
            created = (TextView) itemView.findViewById(R.id.live_menu_item_created);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            bSave = (Button) itemView.findViewById(R.id.live_menu_save);

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class GetUdpDataModal {
        int functionId;
        String udpCommand;

        public GetUdpDataModal(int functionId, String udpCommand) {
            this.functionId = functionId;
            this.udpCommand = udpCommand;
        }

        public int getFunctionId() {
            return functionId;
        }

        public String getUdpCommand() {
            return udpCommand;
        }
    }

    /**
     * Fetches one value off the UI thread and writes it into the progress bar and field captured
     * at bind time.
     */
    private class GetUdpDataTask extends AsyncTask<GetUdpDataModal, Void, AsyncTaskResult<String>> {

        private ProgressBar progress;
        private EditText valueEditText;

        public GetUdpDataTask(ProgressBar progress, EditText valueEditText) {
            this.progress = progress;
            this.valueEditText = valueEditText;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected AsyncTaskResult<String> doInBackground(GetUdpDataModal... params) {
            String value;
            Map<String, String> response = null;

            try {
                // The value stays "Error" when the response map is empty; with several entries,
                // the last one iterated wins.
                value = "Error";
                response =  LiveMenuController.getInstance().readNewValue(params[0]);
                for (Map.Entry<String, String> entry : response.entrySet()) {
                    value = entry.getValue();
                }

            } catch (IOException | ParseException e) {
                // Network or parse failures become a message shown in the field instead of an
                // exception.
                value = "error reading value (possibly not connected)";
                e.printStackTrace();
            }

            return new AsyncTaskResult<>(value);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<String> result) {
            super.onPostExecute(result);
            // A newer task has been tagged on this field since, so this result belongs to an
            // earlier binding and is dropped, leaving the spinner to the newer task.
            if (valueEditText.getTag() != this) {
                return;
            }
            progress.setVisibility(View.INVISIBLE);
            valueEditText.setText(result.getResult());
        }
    }

}
