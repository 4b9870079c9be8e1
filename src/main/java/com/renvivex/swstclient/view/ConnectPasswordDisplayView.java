/*
 * Shows a connection code one character per grid cell, using 6 cells in normal mode and 9 in
 * advanced mode. setAdvanced sets the column count and width and builds a fresh PasswordAdapter.
 * setPassword, which is also the ClientController.ControllerListener callback, writes through that
 * adapter, so it relies on setAdvanced having run first. Cells past the end of the code are blank.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.controller.ClientController;

public class ConnectPasswordDisplayView extends GridView implements ClientController.ControllerListener {
  private Context context;
  private PasswordAdapter adapter;
  private boolean advanced;
  private String password;

  public ConnectPasswordDisplayView(Context context) {
    this(context, null);
  }

  public ConnectPasswordDisplayView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ConnectPasswordDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
  }

  private void initAdapter(Context context) {
    adapter = new PasswordAdapter(context, advanced);
    setAdapter(adapter);
  }

  @Override
  public void setPassword(String password) {
    this.password = password;
    adapter.setText(password);
  }

  public void setAdvanced(boolean advanced) {
    // Switching modes discards the stored code, while calling again with the same mode keeps it
    // and only rebuilds the adapter.
    if(advanced != this.advanced) {
      this.password = new String();
    }
    this.advanced = advanced;
    setNumColumns(advanced ? 9 : 6);
    // The existing layout params are changed in place, so the view must already have params from
    // its parent when this runs.
    getLayoutParams().width = advanced
        ? context.getResources().getDimensionPixelSize(R.dimen.advance_connect_code_view_width)
        : context.getResources().getDimensionPixelSize(R.dimen.normal_connect_code_view_width);
    initAdapter(context);
    // Passes the stored code to the new adapter so that the rebuilt grid shows it again.
    setPassword(this.password);
    invalidate();
  }


  /**
   * Always reports one item per column, so the grid has exactly one row whatever the length of the
   * text.
   */
  public class PasswordAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String text;
    private int columnCount;
    private int itemWidth;
    private int itemHeight;

    public PasswordAdapter(Context context, boolean advanced) {
      inflater = LayoutInflater.from(context);
      columnCount = advanced ? 9 : 6;
      itemWidth = advanced
          ? context.getResources().getDimensionPixelOffset(R.dimen.advance_connect_code_item_width)
          : context.getResources().getDimensionPixelOffset(R.dimen.normal_connect_code_item_width);
      itemHeight = context.getResources().getDimensionPixelOffset(R.dimen.connect_code_view_height);
    }

    public void setText(String text) {
      this.text = text;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return columnCount;
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      if (convertView == null) {
        view = inflater.inflate(R.layout.item_connect_password, parent, false);
        // The cell size is set only on newly inflated cells; a recycled convertView keeps the size
        // it already has.
        view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
      } else {
        view = convertView;
      }
      String s = "";
      // With the text "1234" in a 6-cell grid, positions 0 to 3 show the digits and positions 4
      // and 5 are blank; characters beyond the column count are never shown.
      if(!TextUtils.isEmpty(text) && position < text.length()) {
        s = Character.toString(text.charAt(position));
      }
      ((TextView)view).setText(s);
      return view;
    }
  }
}
