/*
 * Adapter for the document list, under sticky headers. Rows come from ViewHolderAdapter's
 * createView and bindView; bindView stores the document in the row's tag, and the shared onClick
 * reads it back. A click posts two events: first the overlay, then the upload request.
 */
package com.renvivex.swstclient.adapter;

import android.app.Activity;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.action.DocumentEvents;
import com.renvivex.swstclient.action.FileUploadModule;
import com.renvivex.swstclient.model.Document;
import com.renvivex.swstclient.transport.DateFormatter;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The document list, under a sticky header per kind. A tap shows the upload overlay and asks
 * FileUploadModule to send the document.
 */
public class DocumentAdapter extends ViewHolderAdapter implements StickyListHeadersAdapter,
        View.OnClickListener {
    private final Activity activity;
    private final LayoutInflater inflater;
    private List<Document> documents;

    public DocumentAdapter(List<Document> documents, Activity activity) {
        this.documents = documents;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    public void setDocuments(List<Document> documents) {
        this.documents = documents;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return documents != null ? documents.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return documents.get(position);
    }

    @Override
    protected View createView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_document, parent, false);
        // The listener is attached once per inflated row; recycled rows keep it, and the tag tells
        // them apart.
        view.setOnClickListener(this);
        return view;
    }

    @Override
    protected void bindView(View view, int position) {
        Document document = documents.get(position);
        // The tag is reset on every bind, so a recycled row's click sends the document now shown
        // in it.
        view.setTag(document);
        ((TextView) view.findViewById(R.id.item_document_name_textView)).setText(document.getName());
        ((TextView) view.findViewById(R.id.item_document_info_textView)).setText(
                DateFormatter.format(document.getModified()) + "  "
                        + Formatter.formatFileSize(activity, document.getSize()));
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView header = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.item_document_header, parent, false));
        header.setText(documents.get(position).getType());
        return header;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with the same type share a header id. The sticky list groups neighbouring rows with
        // equal ids, so the list must be ordered by type to get one header per kind.
        return documents.get(position).getType().hashCode();
    }

    @Override
    public void onClick(View view) {
        Document document = (Document) view.getTag();
        // The overlay event is posted before the upload request.
        EventBus.getInstance().post(new EventMessage(DocumentEvents.ACTION_SHOW_UPLOADING));
        // The upload arguments are the path first, then the display name.
        EventBus.getInstance().post(new EventMessage(FileUploadModule.ACTION_UPLOAD),
                document.getPath(), document.getName());
    }
}
