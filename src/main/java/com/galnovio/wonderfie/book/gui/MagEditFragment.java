/*
 * Runs the editor for one magazine page: a template's background and foreground images are scaled
 * into a 640 by 960 page, with picture slots, article layers, single-line text layers and free
 * text widgets placed on a MultiTouchView above them. onCreate reads the template and the
 * filled-in state from the arguments and builds the image loader. onActivityCreated binds the
 * views, sizes the page and calls initPage. initPage waits for a page image to get a real size,
 * then scales the slots, adds the article and text layers and loads the chosen pictures. Text is
 * edited inline through showEditor, and articles through showArticleOptions; other edits go to
 * separate activities whose results return to onActivityResult by request code. The changed flag,
 * the per-slot imagePositions array and bitmapCache are shared by all these paths, and the host
 * reads them back through hasChanges, collectData and captureImage.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.graphlibray.effect.EffectList;
import com.galnovio.graphlibray.effect.EffectProcessor;
import com.galnovio.graphlibray.jni.FaceDetector;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.adapter.EffectAdapter;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.photo.gui.PhotoSelectActivity;
import com.galnovio.wonderfie.source.font.ColorPickerAdapter;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.font.FontListAdapter;
import com.galnovio.wonderfie.source.font.FontListProvider;
import com.galnovio.wonderfie.source.font.FontUtils;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.view.HvScrollView;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfie.view.TouchImageView;
import com.galnovio.wonderfie.view.autofittextview.AutofitHelper;
import com.galnovio.wonderfie.view.autofittextview.AutofitTextView;
import com.galnovio.wonderfie.view.horizontallist.HListView;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MagEditFragment
  extends BaseFragment
{
  /**
   * The order of these names is the order the align button cycles through. The index is found with
   * equals, so a stored value not in this list gives index -1 and the next press picks "left".
   */
  static final String[] ALIGN_NAMES = { "left", "center", "right" };
  /**
   * These article sizes are in template units, cycled by the size button. fitArticleText
   * multiplies them by the page scale, so 16 at scale 0.5 becomes 8 px.
   */
  static final int[] FONT_SIZES = { 11, 13, 16 };
  /**
   * Exists only while the effect panel is shown; hideEffectList sets it back to null.
   */
  EffectAdapter effectAdapter;
  /**
   * Must be set before onCreate runs, because the image loader is built there with this directory.
   */
  private String cacheDir;
  /**
   * editingLayer and editingView are stored just before ArticleEditActivity starts, and the 16322
   * result writes the new text through them. editingView is also read by the 10001 result.
   */
  MagDetailLayer editingLayer;
  private MagDetailText editingText;
  TextView editingView;
  /**
   * Null means the next 10002 result adds a new widget; launchTextEditor clears it before starting
   * the editor.
   */
  PinchTextWidget editingTextWidget;
  private View editPanel;
  private EditText editInput;
  /**
   * The view the inline input writes into: either a TextView layer or the MultiTouchView, and in
   * that case its selected widget. It is null while no editor is open, so the TextWatcher ignores
   * changes to the input.
   */
  private View editTarget;
  /**
   * Created on first use in showEditor and kept for later font requests.
   */
  private RequestRunner fontLoader;
  /**
   * One color list and adapter serve both the text layers and the pinch widgets. Each showEditor
   * call installs a new pick listener through its color callback, which replaces the previous
   * target.
   */
  HListView colorList;
  ColorPickerAdapter colorAdapter;
  /**
   * The containers come in pairs. textContainer holds the text views and textSelectContainer holds
   * their highlight views, added with the same layout params; the article pair works the same way.
   */
  private RelativeLayout pageContainer;
  RelativeLayout imageContainer;
  RelativeLayout imageSlotContainer;
  RelativeLayout textContainer;
  RelativeLayout textSelectContainer;
  RelativeLayout articleContainer;
  RelativeLayout articleSelectContainer;
  /**
   * Scrolling is turned off while an edit panel or the font panel is open, and turned back on when
   * they are hidden.
   */
  HvScrollView scrollView;
  private MyImageView backgroundImage;
  private MyImageView foregroundImage;
  /**
   * Host callbacks, always called with a null message. onEditDone runs after an editor panel
   * opens; onEditClose runs after panels are closed or the page is reset.
   */
  MessageHandler onEditDone;
  MessageHandler onEditClose;
  MagDetailItem templateItem;
  /**
   * One entry per image slot, indexed by slot number and rebuilt in initSelectedPic. Entries past
   * fillInPicture's image count stay null until a picture is picked for that slot.
   */
  FillInPicture.ImagePos[] imagePositions;
  /**
   * The user's filled-in state. While it is null, no article layers, text layers or widgets are
   * added.
   */
  FillInPicture fillInPicture;
  List<MagDetailLayer> layerList;
  MultiTouchView multiTouchView;
  List<MagDetailText> textList;
  HListView fontList;
  FontListAdapter fontAdapter;
  /**
   * Guards the shared size listener so slots and layers are built only once per resetPage. Both
   * page images report their size to the same listener.
   */
  boolean layoutPending = true;
  /**
   * Dirty flag read by hasChanges. Edits to the image views are detected separately through
   * TouchImageView.isModified.
   */
  boolean changed = false;
  /**
   * Set at the end of initPage. Until then hasChanges returns false.
   */
  private boolean initialized = false;
  private int addPicRes = R.drawable.mag_edit_addpic;
  private LinearLayout effectPanel;
  private HListView effectList;
  /**
   * Source bitmaps keyed by slot index. Effects are applied to these, and the view shows the
   * filtered copy.
   */
  private SparseArray bitmapCache = new SparseArray();
  private ImageHelper imageLoader;
  EffectProcessor effectProcessor = new EffectProcessor();
  /**
   * Set by setItem so that the next loadImageWhenLaidOut with a non-empty path keeps the current
   * bitmap instead of clearing it. The flag is consumed by that one call.
   */
  private boolean fromTemplate = false;
  private ImageView keyboardSwitch;
  ImageView alignButton;
  ImageView sizeButton;
  ColorPickerAdapter articleFontAdapter;
  HListView articleFontList;
  LinearLayout fontPanel;
  /**
   * The slot chosen before the photo picker opens. The 14102 result uses it to find the ImagePos
   * and the slot's view.
   */
  int pendingPicIndex = -1;
  
  /**
   * Call this before the fragment is created; onCreate passes the directory to the ImageHelper.
   */
  public final void setCacheDir(String cacheDir)
  {
    this.cacheDir = cacheDir;
  }
  
  /**
   * If there is no arguments bundle, or it has no template, imageLoader is never created. A
   * missing template also shows a dialog whose OK button finishes the activity.
   */
  @Override
  public final void onCreate(Bundle arguments)
  {
    super.onCreate(arguments);
    Bundle bundle = getArguments();
    if (bundle != null)
    {
      this.fillInPicture = ((FillInPicture)bundle.getParcelable("fillInPic"));
      this.templateItem = ((MagDetailItem)bundle.getParcelable("template"));
      if (this.templateItem == null)
      {
        MessageDialog dialog = new MessageDialog(this.getActivity());
        MessageDialog.ButtonCallback finishCallback = new MessageDialog.ButtonCallback()
        {
          @Override
          public final void onClick()
          {
            getActivity().finish();
          }
        };
        dialog.setMessage(R.string.wf_book_shelf_edit_temp_error);
        dialog.setLeftButton(android.R.string.ok, finishCallback);
        dialog.show();
        return;
      }
      this.imageLoader = new ImageHelper(this.cacheDir, Bitmap.Config.ARGB_8888);
    }
  }
  
  public final void setCallbacks(MessageHandler editDoneCallback, MessageHandler editCloseCallback)
  {
    this.onEditDone = editDoneCallback;
    this.onEditClose = editCloseCallback;
  }
  
  /**
   * Inflates without attaching, because the fragment manager adds the returned view to the
   * container.
   */
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
  {
    return inflater.inflate(R.d.T, container, false);
  }
  
  /**
   * Asks AutofitHelper for a size that fits the given pixel bound with the view's paint. It then
   * sets that size as both the current and the maximum text size, so autofit cannot grow the text
   * past it later.
   */
  private static void fitTextSize(AutofitTextView v, int maxWidth)
  {
    float size = AutofitHelper.getFitTextSize(v.getPaint(), maxWidth);
    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    v.setMaxTextSize(size);
  }
  
  /**
   * Does nothing until the font list has loaded and fontAdapter exists. Afterwards it marks the
   * font and scrolls the list to it.
   */
  private void selectFont(String fontPath)
  {
    if (this.fontAdapter != null)
    {
      this.fontAdapter.setSelectedFont(fontPath);
      this.fontAdapter.notifyDataSetChanged();
      this.fontList.scrollToItem(this.fontAdapter.getSelectedPosition());
    }
  }
  
  /**
   * The end listener is removed before cancel so the callback that hides the highlight does not
   * run. Every animation is stopped before removeAllViews drops the views.
   */
  private void clearTextSelectViews()
  {
    int n = this.textSelectContainer.getChildCount();
    int i = 0;
    for (; i < n; i++)
    {
      View child = this.textSelectContainer.getChildAt(i);
      Animation animation = child.getAnimation();
      if (animation != null)
      {
        animation.setAnimationListener(null);
        animation.cancel();
        child.clearAnimation();
      }
    }
    this.textSelectContainer.removeAllViews();
  }
  
  /**
   * Returns true if at least one text view was selected; every selected view is deselected.
   */
  final boolean clearTextSelection()
  {
    boolean hasSelection = false;
    int n = this.textContainer.getChildCount();
    int i = 0;
    for (; i < n; i++)
    {
      View child = this.textContainer.getChildAt(i);
      if (child.isSelected())
      {
        hasSelection = true;
        child.setSelected(false);
      }
    }
    return hasSelection;
  }
  
  private void clearArticleSelectViews()
  {
    int n = this.articleSelectContainer.getChildCount();
    int i = 0;
    for (; i < n; i++)
    {
      View child = this.articleSelectContainer.getChildAt(i);
      Animation animation = child.getAnimation();
      if (animation != null)
      {
        animation.setAnimationListener(null);
        animation.cancel();
        child.clearAnimation();
      }
    }
    this.articleSelectContainer.removeAllViews();
  }
  
  /**
   * Same as clearTextSelection, but for article views. Clicking an article first checks the
   * selected state this method clears.
   */
  final boolean clearArticleSelection()
  {
    boolean hasSelection = false;
    int n = this.articleContainer.getChildCount();
    int i = 0;
    for (; i < n; i++)
    {
      View child = this.articleContainer.getChildAt(i);
      if (child.isSelected())
      {
        hasSelection = true;
        child.setSelected(false);
      }
    }
    return hasSelection;
  }
  
  /**
   * Runs once fonts are available. It first moves the list to the selected widget's font, then
   * installs a listener that writes the chosen font into whichever widget is selected when a font
   * is picked. A null font stores an empty path.
   */
  final MessageHandler createFontCallback()
  {
    return new MessageHandler()
    {
      @Override
      public final void handleMessage(Message msg)
      {
        MagEditFragment.this.syncFontSelection();
        MagEditFragment.this.fontAdapter.setOnFontSelectedListener(new FontListAdapter.OnFontSelectedListener()
        {
          @Override
          public final void onFontSelected(Font selectedFont)
          {
            if (MagEditFragment.this.multiTouchView != null)
            {
              // The selected widget is read again on each pick rather than captured, so picks
              // follow the current selection.
              PinchTextWidget widget = (PinchTextWidget)MagEditFragment.this.multiTouchView.getSelectedWidget();
              if (widget != null)
              {
                MagEditFragment.this.changed = true;
                if (selectedFont == null) {
                  widget.setFontPath("");
                } else {
                  widget.setFontPath(selectedFont.getFinalPath());
                }
                MagEditFragment.this.multiTouchView.invalidate();
              }
            }
          }
        });
      }
    };
  }
  
  /**
   * Works like createFontCallback for colors. The picked string goes through Color.parseColor,
   * which throws IllegalArgumentException for an unknown color string.
   */
  final MessageHandler createColorCallback()
  {
    return new MessageHandler()
    {
      @Override
      public final void handleMessage(Message msg)
      {
        MagEditFragment.this.syncColorSelection();
        MagEditFragment.this.colorAdapter.setOnColorPickListener(new ColorPickerAdapter.OnColorPickListener()
        {
          @Override
          public final void onColorPicked(String pickedColor)
          {
            if (MagEditFragment.this.multiTouchView != null)
            {
              PinchTextWidget widget = (PinchTextWidget)MagEditFragment.this.multiTouchView.getSelectedWidget();
              if (widget != null)
              {
                MagEditFragment.this.changed = true;
                widget.setTextColor(Color.parseColor(pickedColor));
                MagEditFragment.this.multiTouchView.invalidate();
              }
            }
          }
        });
      }
    };
  }
  
  /**
   * Skips silently when no widget is selected or the MultiTouchView is not bound yet.
   */
  private void syncFontSelection()
  {
    if (this.multiTouchView != null)
    {
      PinchTextWidget widget = (PinchTextWidget)this.multiTouchView.getSelectedWidget();
      if (widget != null) {
        this.selectFont(widget.getFontPath());
      }
    }
  }
  
  private void syncColorSelection()
  {
    if (this.multiTouchView != null)
    {
      PinchTextWidget widget = (PinchTextWidget)this.multiTouchView.getSelectedWidget();
      if (widget != null)
      {
        int currentColor = widget.getTextColor();
        this.selectColorItem(currentColor);
      }
    }
  }
  
  /**
   * Selects by int color value, taken from a widget. selectColor below selects by the color string
   * stored in a text layer.
   */
  private void selectColorItem(int colorValue)
  {
    if (this.colorAdapter != null)
    {
      this.colorAdapter.setSelectedColorValue(colorValue);
      this.colorAdapter.notifyDataSetChanged();
      this.colorList.scrollToItem(this.colorAdapter.getSelectedPosition());
    }
  }
  
  private void selectColor(String color)
  {
    if (this.colorAdapter != null)
    {
      this.colorAdapter.setSelectedColor(color);
      this.colorAdapter.notifyDataSetChanged();
      this.colorList.scrollToItem(this.colorAdapter.getSelectedPosition());
    }
  }
  
  // scrolls so that the bottom of the edited view sits at the top of the edit panel
  private void scrollToEditor()
  {
    if (this.editTarget != null)
    {
      int[] editorPanelLoc = new int[2];
      int[] targetLoc = new int[2];
      this.editPanel.getLocationOnScreen(editorPanelLoc);
      this.editTarget.getLocationOnScreen(targetLoc);
      int panelY = editorPanelLoc[1];
      int fromY;
      // For the MultiTouchView the bottom of the selected widget is used, in the view's own
      // coordinates plus the view's screen y, rather than the bottom of the whole view.
      if (this.editTarget instanceof MultiTouchView)
      {
        PinchTextWidget widget = (PinchTextWidget)((MultiTouchView)this.editTarget).getSelectedWidget();
        int targetY = targetLoc[1];
        fromY = (int)widget.getBottom() + targetY;
      }
      else
      {
        fromY = targetLoc[1] + this.editTarget.getHeight();
      }
      // A positive delta means the target's bottom is hidden below the panel top. For example, a
      // bottom at 900 and a panel top at 700 scroll down by 200. A negative delta scrolls back up.
      int deltaY = fromY - panelY;
      if (deltaY != 0) {
        this.scrollView.smoothScrollBy(0, deltaY);
      }
    }
  }
  
  /**
   * Clears editTarget and turns scrolling back on even when the panel is already hidden. Returns
   * true only if the panel was actually visible and has now been hidden.
   */
  final boolean hideEditInput()
  {
    this.editTarget = null;
    this.scrollView.setScrollEnabled(true);
    if ((this.editPanel == null) || (this.editPanel.getVisibility() == View.GONE)) {
      return false;
    }
    this.editPanel.setVisibility(View.GONE);
    this.editInput.clearFocus();
    SystemUtils.hideSoftInput(this.editInput);
    return true;
  }
  
  /**
   * Turns scrolling back on every time. Returns true only if the font panel was visible and has
   * now been hidden.
   */
  final boolean hideFontPanel()
  {
    boolean flag = true;
    this.scrollView.setScrollEnabled(flag);
    if ((this.fontPanel != null) && (this.fontPanel.getVisibility() == View.VISIBLE)) {
      this.fontPanel.setVisibility(View.GONE);
    } else {
      flag = false;
    }
    return flag;
  }
  
  /**
   * Opens the inline text editor for a text layer or the selected widget. The panel's listeners
   * are set up on the first call only. The target's text is copied into the input, the keyboard is
   * shown or hidden, and the font list is loaded once and reused. fontCallback and colorCallback
   * then bind the font and color lists to this target.
   */
  private void showEditor(final View target, final MessageHandler fontCallback, final MessageHandler colorCallback, boolean showKeyboard)
  {
    // Cleared first so that the setText further down does not go through the TextWatcher into the
    // previous target and set changed.
    this.editTarget = null;
    this.hideFontPanel();
    this.scrollView.setScrollEnabled(false);
    // The panel and its listeners are wired once and kept for the fragment's life. The listeners
    // always act on the current editTarget.
    if (this.editPanel == null)
    {
      this.editPanel = this.getView().findViewById(R.c.bg);
      // Each relayout, such as the panel appearing or the keyboard resizing the window, scrolls
      // the target above the panel again.
      this.editPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
      {
        @Override
        public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
          MagEditFragment.this.scrollToEditor();
        }
      });
      this.editInput = ((EditText)this.editPanel.findViewById(R.c.B));
      // Tapping the input switches from the font and color lists back to typing. Returning false
      // lets the EditText still handle the touch.
      this.editInput.setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        public final boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_UP) {
            MagEditFragment.this.hideFontLists();
          }
          return false;
        }
      });
      // Copies each change straight into the target. A TextView target gets the text directly; for
      // the MultiTouchView the selected widget is updated and the view redrawn.
      this.editInput.addTextChangedListener(new TextWatcher()
      {
        @Override
        public final void afterTextChanged(Editable s)
        {
          if (MagEditFragment.this.editTarget != null)
          {
            String input = MagEditFragment.this.editInput.getText().toString();
            if ((MagEditFragment.this.editTarget instanceof TextView))
            {
              ((TextView)MagEditFragment.this.editTarget).setText(input);
              MagEditFragment.this.changed = true;
            }
            else if ((MagEditFragment.this.editTarget instanceof MultiTouchView))
            {
              PinchTextWidget widget = (PinchTextWidget)((MultiTouchView)MagEditFragment.this.editTarget).getSelectedWidget();
              if (widget != null) {
                widget.setText(input);
              }
              MagEditFragment.this.multiTouchView.invalidate();
              MagEditFragment.this.changed = true;
            }
          }
        }
        
        @Override
        public final void beforeTextChanged(CharSequence s, int index, int count, int after) {}
        
        @Override
        public final void onTextChanged(CharSequence s, int index, int before, int count) {}
      });
      this.keyboardSwitch = ((ImageView)this.editPanel.findViewById(R.c.ar));
      // Toggles between the soft keyboard and the font and color lists. Focus moves with the
      // keyboard, so the input has focus only while typing.
      this.keyboardSwitch.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          if (MagEditFragment.this.fontList.getVisibility() == View.VISIBLE)
          {
            MagEditFragment.this.hideFontLists();
            MagEditFragment.this.editInput.requestFocus();
            SystemUtils.showSoftInput();
          }
          else
          {
            MagEditFragment.this.showFontLists();
            SystemUtils.hideSoftInput(MagEditFragment.this.editInput);
            MagEditFragment.this.editInput.clearFocus();
          }
        }
      });
      // The close button hides the keyboard and the panel, then tells the host through
      // onEditClose.
      this.editPanel.findViewById(R.c.aq).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          MagEditFragment.this.scrollToEditor();
          SystemUtils.hideSoftInput(MagEditFragment.this.editInput);
          MagEditFragment.this.editInput.clearFocus();
          MagEditFragment.this.hideEditInput();
          if (MagEditFragment.this.onEditClose != null) {
            MagEditFragment.this.onEditClose.handleMessage(null);
          }
        }
      });
    }
    // For the MultiTouchView the text of the selected widget is read, so a widget must be selected
    // when it is passed in.
    CharSequence text = "";
    if ((target instanceof TextView)) {
      text = ((TextView)target).getText();
    } else if ((target instanceof MultiTouchView)) {
      text = ((PinchTextWidget)((MultiTouchView)target).getSelectedWidget()).getText();
    }
    this.editInput.setText(text);
    // Puts the cursor after the last character.
    this.editInput.setSelection(text.length());
    if (showKeyboard)
    {
      // If the input already has focus, hiding and then showing the keyboard raises it again.
      // Otherwise requestFocus comes before the show call.
      if (!this.editInput.isFocused()) {
        this.editInput.requestFocus();
      } else {
        SystemUtils.hideSoftInput(this.editInput);
      }
      SystemUtils.showSoftInput();
    }
    else
    {
      this.editInput.clearFocus();
      SystemUtils.hideSoftInput(this.editInput);
    }
    // Set only after the input text was replaced, so from here on typing goes to the new target.
    this.editTarget = target;
    if (this.fontList == null)
    {
      this.fontList = ((HListView)this.editPanel.findViewById(R.c.G));
      this.fontList.setListBackgroundColor(Color.parseColor("#f0f0f0"));
      this.fontList.setSelectorResource(android.R.color.transparent);
    }
    // With fonts already loaded, the callback runs at once. Otherwise the list is fetched
    // asynchronously and the callback runs in onResult. On error only a toast is shown, so no font
    // listener is installed.
    if (this.fontAdapter != null)
    {
      this.fontAdapter.notifyDataSetChanged();
      if (fontCallback != null) {
        fontCallback.handleMessage(null);
      }
    }
    else
    {
      Request req = new Request();
      // The font request is allowed to use cached data.
      req.setUseCache(true);
      if (this.fontLoader == null) {
        this.fontLoader = new FontListProvider(this.getActivity());
      }
      this.fontLoader.execute(201504020, req, new ResultCallback()
      {
        @Override
        public final void onResult(Result result)
        {
          if (result.isError())
          {
            Toast.makeText(MagEditFragment.this.getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
          }
          else
          {
            List<Font> fonts = (List)result.getData();
            MagEditFragment.this.fontAdapter = new FontListAdapter(MagEditFragment.this.getActivity(), fonts);
            MagEditFragment.this.fontList.setAdapter(MagEditFragment.this.fontAdapter);
            if (fontCallback != null) {
              fontCallback.handleMessage(null);
            }
          }
        }
      });
    }
    // The color list needs no loading, so its adapter is created on first use and reused.
    if (this.colorList == null)
    {
      this.colorList = ((HListView)this.editPanel.findViewById(R.c.L));
      this.colorList.setListBackgroundColor(Color.parseColor("#f0f0f0"));
      this.colorList.setSelectorResource(android.R.color.transparent);
      this.colorAdapter = new ColorPickerAdapter(this.getActivity());
      this.colorList.setAdapter(this.colorAdapter);
    }
    if (colorCallback != null) {
      colorCallback.handleMessage(null);
    }
    // Each opening starts with the lists hidden and the keyboard switch showing its font icon.
    this.hideFontLists();
    // A panel that is already visible may not lay out again, so the scroll is done directly. A
    // newly shown panel reaches scrollToEditor through its layout listener.
    if (this.editPanel.getVisibility() == View.VISIBLE) {
      this.scrollToEditor();
    } else {
      this.editPanel.setVisibility(View.VISIBLE);
    }
    if (target != this.editTarget)
    {
      Animation va = AnimationUtils.loadAnimation(this.getActivity(), R.a.c);
      va.setDuration(300);
      this.editPanel.startAnimation(va);
    }
    if (this.onEditDone != null) {
      this.onEditDone.handleMessage(null);
    }
  }
  
  private void showFontLists()
  {
    this.fontList.setVisibility(View.VISIBLE);
    this.colorList.setVisibility(View.VISIBLE);
    this.keyboardSwitch.setImageResource(R.drawable.mag_ic_edit_switch_kb);
  }
  
  private void hideFontLists()
  {
    this.fontList.setVisibility(View.GONE);
    this.colorList.setVisibility(View.GONE);
    this.keyboardSwitch.setImageResource(R.drawable.mag_ic_edit_switch_font);
  }
  
  /**
   * Builds one TextView and one highlight view per layer of type "article", at positions scaled
   * from template units. The layers come from fillInPicture, or from the template when
   * fillInPicture has none. Layers of any other type stay in layerList, so collectData saves them,
   * but they get no view.
   */
  private void addArticleLayers(final float scale)
  {
    if (this.fillInPicture != null)
    {
      // layerList is reused and cleared so that a rebuild after resetPage does not add layers
      // twice.
      if (this.layerList == null) {
        this.layerList = new ArrayList();
      } else {
        this.layerList.clear();
      }
      List<MagDetailLayer> fillInLayers = this.fillInPicture.getLayers();
      if ((fillInLayers == null) || (fillInLayers.size() == 0)) {
        fillInLayers = this.templateItem.getLayers();
      }
      if ((fillInLayers != null) && (fillInLayers.size() > 0)) {
        this.layerList.addAll(fillInLayers);
      }
      int layerCount = this.layerList.size();
      Log.debug(this.getClass(), "def layer size:" + layerCount);
      for (int j = 0; j < layerCount; j++)
      {
        final MagDetailLayer layerItem = (MagDetailLayer)this.layerList.get(j);
        String layerType = layerItem.getType();
        if ("article".equals(layerType))
        {
          // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. The text view wraps its height, while the
          // highlight covers the layer's full scaled height.
          RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(-1, -1);
          RelativeLayout.LayoutParams selectLp = new RelativeLayout.LayoutParams(-1, -1);
          // For example, with scale 0.5, a layer at left 100 with width 300 gets a left margin of
          // 50 and a width of 150.
          textLp.width = (int)(layerItem.getWidth() * scale);
          textLp.height = -2;
          textLp.leftMargin = (int)(layerItem.getLeft() * scale);
          textLp.topMargin = (int)(layerItem.getTop() * scale);
          selectLp.width = textLp.width;
          selectLp.height = (int)(layerItem.getHeight() * scale);
          selectLp.leftMargin = textLp.leftMargin;
          selectLp.topMargin = textLp.topMargin;
          // The highlight plays its animation once; the listener then hides it, leaving only the
          // article view.
          Animation va = AnimationUtils.loadAnimation(this.getActivity(), R.a.b);
          LayerExtraArticle article = LayerExtraArticle.parse(layerItem.getExtra());
          final TextView articleView = new TextView(this.getActivity());
          articleView.setBackgroundResource(R.drawable.mag_edit_defarticle_bg);
          articleView.setTypeface(Typeface.MONOSPACE);
          final View animationView = new View(this.getActivity());
          animationView.setBackgroundResource(R.drawable.mag_edit_defarticle_bg_select);
          animationView.setAnimation(va);
          va.setAnimationListener(new Animation.AnimationListener()
          {
            @Override
            public final void onAnimationEnd(Animation animation)
            {
              animationView.setVisibility(View.GONE);
            }
            
            @Override
            public final void onAnimationRepeat(Animation animation) {}
            
            @Override
            public final void onAnimationStart(Animation animation) {}
          });
          articleView.setText(article.getText());
          articleView.setEllipsize(TextUtils.TruncateAt.END);
          articleView.setTextColor(Color.parseColor(article.getColor()));
          applyArticleAlign(articleView, article);
          articleView.setIncludeFontPadding(false);
          // The text size and line count are set before the view is added, so the first layout
          // already uses them.
          fitArticleText(scale, articleView, layerItem.getHeight(), article);
          this.articleContainer.addView(articleView, textLp);
          this.articleSelectContainer.addView(animationView, selectLp);
          // The first click selects the article and opens the options panel. A click on an already
          // selected article opens ArticleEditActivity with request code 16322, whose result is
          // handled in onActivityResult.
          articleView.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public final void onClick(View view)
            {
              // Parsed again on every click, because the options panel writes alignment, size and
              // color back into the layer's extra string.
              LayerExtraArticle extra = LayerExtraArticle.parse(layerItem.getExtra());
              if (view.isSelected())
              {
                ActivityRequest req = new ActivityRequest();
                req.setExtras(ArticleEditActivity.createExtras(extra));
                req.setRequestCode(16322);
                MagEditFragment.this.editingLayer = layerItem;
                MagEditFragment.this.editingView = articleView;
                ((BaseActivity)MagEditFragment.this.getActivity()).startRequest(req, ArticleEditActivity.class);
              }
              else
              {
                Log.debug(this.getClass(), "def article select");
                MagEditFragment.this.clearArticleSelection();
                MagEditFragment.this.clearTextSelection();
                view.setSelected(true);
                MagEditFragment.this.showArticleOptions(scale, articleView, layerItem, extra);
              }
            }
          });
        }
      }
    }
  }
  
  /**
   * Opens the panel for the given article's alignment, size and color. The views are looked up on
   * the first call. The click and pick listeners are set again on every call, so they always act
   * on the most recent article. Each action parses the layer's extra, changes one field, writes
   * the JSON back into the layer and updates the view.
   */
  private void showArticleOptions(final float ratio, final TextView articleView, final MagDetailLayer layerItem, LayerExtraArticle extra)
  {
    this.hideEditInput();
    this.scrollView.setScrollEnabled(false);
    if (this.fontPanel == null)
    {
      this.fontPanel = ((LinearLayout)this.getView().findViewById(R.c.aJ));
      this.articleFontList = ((HListView)this.fontPanel.findViewById(R.c.L));
      this.articleFontList.setListBackgroundColor(Color.parseColor("#f0f0f0"));
      this.articleFontList.setSelectorResource(android.R.color.transparent);
      this.articleFontAdapter = new ColorPickerAdapter(this.getActivity());
      // On the first call the current color is set before the adapter is attached. Later calls set
      // it and then refresh the list.
      this.articleFontAdapter.setSelectedColor(extra.getColor());
      this.articleFontList.setAdapter(this.articleFontAdapter);
      this.alignButton = ((ImageView)this.fontPanel.findViewById(R.c.R));
      this.sizeButton = ((ImageView)this.fontPanel.findViewById(R.c.ao));
    }
    else
    {
      this.articleFontAdapter.setSelectedColor(extra.getColor());
      this.articleFontAdapter.notifyDataSetChanged();
    }
    this.fontPanel.setVisibility(View.VISIBLE);
    this.setAlignIcon(extra.getAlign());
    this.setSizeIcon(extra.getFontSize());
    this.fontPanel.findViewById(R.c.ay).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        LayerExtraArticle layerExtra = LayerExtraArticle.parse(layerItem.getExtra());
        String format = layerExtra.getAlign();
        int alignValues = MagEditFragment.ALIGN_NAMES.length;
        int curIndex = -1;
        for (int i = 0; i < alignValues; i++)
        {
          if (MagEditFragment.ALIGN_NAMES[i].equals(format))
          {
            curIndex = i;
            break;
          }
        }
        // cycles to the next alignment, starting over at the first one
        int nextAlignIndex = curIndex + 1;
        // For example, "center" is index 1 and moves to "right". "right" gives index 3, which
        // equals the length and wraps to 0, "left". An unknown value gives -1, which also becomes
        // 0.
        if (nextAlignIndex == alignValues) {
          nextAlignIndex = 0;
        }
        String nextAlign = MagEditFragment.ALIGN_NAMES[nextAlignIndex];
        layerExtra.setAlign(nextAlign);
        layerItem.setExtra(layerExtra.toJson().toString());
        applyArticleAlign(articleView, layerExtra);
        MagEditFragment.this.changed = true;
        MagEditFragment.this.setAlignIcon(nextAlign);
      }
    });
    this.fontPanel.findViewById(R.c.aU).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        LayerExtraArticle layerExtra = LayerExtraArticle.parse(layerItem.getExtra());
        int curSize = layerExtra.getFontSize();
        int sizeCount = MagEditFragment.FONT_SIZES.length;
        int curIndex = -1;
        for (int i = 0; i < sizeCount; i++) {
          if (MagEditFragment.FONT_SIZES[i] == curSize)
          {
            curIndex = i;
            break;
          }
        }
        // Works like the alignment cycle: 13 goes to 16, and 16 wraps to 11. A size not in
        // FONT_SIZES gives index -1 and becomes 11.
        int nextSizeIdx = curIndex + 1;
        if (nextSizeIdx == sizeCount) {
          nextSizeIdx = 0;
        }
        int nextSize = MagEditFragment.FONT_SIZES[nextSizeIdx];
        layerExtra.setFontSize(nextSize);
        layerItem.setExtra(layerExtra.toJson().toString());
        // The line count depends on the text size, so the article is fitted again rather than only
        // resized.
        MagEditFragment.this.fitArticleText(ratio, articleView, layerItem.getHeight(), layerExtra);
        MagEditFragment.this.changed = true;
        MagEditFragment.this.setSizeIcon(nextSize);
      }
    });
    // Replaces the listener from the previous call, so a pick recolors only this article and
    // updates its stored color.
    this.articleFontAdapter.setOnColorPickListener(new ColorPickerAdapter.OnColorPickListener()
    {
      @Override
      public final void onColorPicked(String pickedColor)
      {
        LayerExtraArticle layerExtra = LayerExtraArticle.parse(layerItem.getExtra());
        layerExtra.setColor(pickedColor);
        layerItem.setExtra(layerExtra.toJson().toString());
        articleView.setTextColor(Color.parseColor(pickedColor));
        MagEditFragment.this.changed = true;
      }
    });
    // Scrolls the color list so the article's current color is in view.
    this.articleFontList.scrollToItem(this.articleFontAdapter.getSelectedPosition());
    Animation va = AnimationUtils.loadAnimation(this.getActivity(), R.a.c);
    va.setDuration(300);
    this.fontPanel.startAnimation(va);
    if (this.onEditDone != null) {
      this.onEditDone.handleMessage(null);
    }
  }
  
  // sets the text size and the number of lines that fit into the layer height
  private void fitArticleText(float ratio, TextView articleView, int maxHeight, LayerExtraArticle extra)
  {
    int dp2Size = CommonUtils.dipToPx(this.getActivity(), 2.0F);
    articleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, extra.getFontSize() * ratio);
    articleView.setLineSpacing(2.0F, 1.0F);
    int height = (int)(maxHeight * ratio);
    // For example, maxHeight 200 at ratio 0.5 gives 100 px. With 2 dp equal to 4 px and a text
    // size of 16 × 0.5 = 8 px, the result is (100 + 4) / (4 + 8) = 8 lines. The extra spacing is
    // added to the height because the last line has none after it.
    int maxLines = (int)((height + dp2Size) / (dp2Size + articleView.getTextSize()));
    articleView.setLines(maxLines);
  }
  
  /**
   * Anything other than "right" or "center", including null, shows the left icon.
   */
  private void setAlignIcon(String align)
  {
    if ("right".equals(align)) {
      this.alignButton.setImageResource(R.drawable.article_align_right);
    } else if ("center".equals(align)) {
      this.alignButton.setImageResource(R.drawable.article_align_center);
    } else {
      this.alignButton.setImageResource(R.drawable.article_align_left);
    }
  }
  
  /**
   * 11 shows small, 16 large and 20 the larger icon; any other size, such as 13, shows normal.
   */
  private void setSizeIcon(int size)
  {
    if (size == 11) {
      this.sizeButton.setImageResource(R.drawable.article_size_small);
    } else if (size == 16) {
      this.sizeButton.setImageResource(R.drawable.article_size_large);
    } else if (size == 20) {
      this.sizeButton.setImageResource(R.drawable.article_size_larger_2);
    } else {
      this.sizeButton.setImageResource(R.drawable.article_size_normal);
    }
  }
  
  /**
   * The text stays at the top for every alignment; only the horizontal gravity changes. getAlign
   * must not return null here, because equalsIgnoreCase is called on it.
   */
  private static void applyArticleAlign(TextView articleView, LayerExtraArticle extra)
  {
    String align = extra.getAlign();
    if (align.equalsIgnoreCase("center")) {
      articleView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    } else if (align.equalsIgnoreCase("right")) {
      articleView.setGravity(Gravity.TOP | Gravity.RIGHT);
    } else {
      articleView.setGravity(Gravity.TOP | Gravity.LEFT);
    }
  }
  
  /**
   * Builds one single-line AutofitTextView and one highlight view per text entry, at positions
   * scaled from template units. The texts come from fillInPicture, or from the template when
   * fillInPicture has none. A click selects the text and opens the inline editor with the
   * keyboard, with its font and color lists bound to this MagDetailText.
   */
  private void addTextLayers(float ratio)
  {
    if (this.fillInPicture != null)
    {
      if (this.textList == null) {
        this.textList = new ArrayList();
      } else {
        this.textList.clear();
      }
      List<MagDetailText> fillInTexts = this.fillInPicture.getTexts();
      if ((fillInTexts == null) || (fillInTexts.size() == 0)) {
        fillInTexts = this.templateItem.getTexts();
      }
      if ((fillInTexts != null) && (fillInTexts.size() > 0)) {
        this.textList.addAll(fillInTexts);
      }
      int textCount = this.textList.size();
      Log.debug(this.getClass(), "def text size:" + textCount);
      for (int i = 0; i < textCount; i++)
      {
        Animation animation = AnimationUtils.loadAnimation(this.getActivity(), R.a.b);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
        final MagDetailText text = (MagDetailText)this.textList.get(i);
        final AutofitTextView textView = new AutofitTextView(this.getActivity());
        textView.setTypeface(FontUtils.getTypeface(text.getFont()));
        textView.setBackgroundResource(R.drawable.mag_edit_deftext_bg);
        final View animationView = new View(this.getActivity());
        animationView.setBackgroundResource(R.drawable.mag_edit_deftext_bg_select);
        animationView.setRotation(text.getRotation());
        animationView.setAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
          @Override
          public final void onAnimationEnd(Animation animation)
          {
            animationView.setVisibility(View.GONE);
          }
          
          @Override
          public final void onAnimationRepeat(Animation animation) {}
          
          @Override
          public final void onAnimationStart(Animation animation) {}
        });
        // The scaled height is computed once and captured, so a later font change refits the text
        // to the same bound.
        final int h = (int)(text.getHeight() * ratio);
        textView.setMaxLines(1);
        textView.setLines(1);
        textView.setSingleLine();
        textView.setText(text.getText());
        // The size is fitted once and autofit is then turned off, so typing longer text does not
        // shrink the text again.
        fitTextSize(textView, h);
        textView.disableAutofit();
        textView.setPadding(0, 0, 0, 0);
        textView.setTextColor(Color.parseColor(text.getColor()));
        textView.setRotation(text.getRotation());
        textView.refreshLayout();
        String alignName = text.getAlign();
        if (alignName.equalsIgnoreCase("center")) {
          textView.setGravity(Gravity.CENTER);
        } else if (alignName.equalsIgnoreCase("right")) {
          textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else {
          textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        // The same LayoutParams object is passed to both the text view and its highlight, so both
        // share one size and position.
        lp.width = (int)(text.getWidth() * ratio);
        lp.height = h;
        lp.leftMargin = (int)(text.getLeft() * ratio);
        lp.topMargin = (int)(text.getTop() * ratio);
        Log.debug(this.getClass(), "text height:" + lp.height);
        this.textContainer.addView(textView, lp);
        this.textSelectContainer.addView(animationView, lp);
        textView.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public final void onClick(View view)
          {
            MagEditFragment.this.clearArticleSelection();
            MagEditFragment.this.clearTextSelection();
            textView.setSelected(true);
            // The font callback selects this text's stored font and saves the picked font path
            // back into the MagDetailText. A null font is stored as an empty path, and the text is
            // refitted to the same height.
            MagEditFragment.this.showEditor(textView, new MessageHandler()
            {
              @Override
              public final void handleMessage(Message msg)
              {
                MagEditFragment.this.selectFont(text.getFont());
                MagEditFragment.this.fontAdapter.setOnFontSelectedListener(new FontListAdapter.OnFontSelectedListener()
                {
                  @Override
                  public final void onFontSelected(Font selectedFont)
                  {
                    text.setFont(selectedFont == null ? "" : selectedFont.getFinalPath());
                    textView.setTypeface(FontUtils.getTypeface(text.getFont()));
                    fitTextSize(textView, h);
                    MagEditFragment.this.changed = true;
                  }
                });
              }
            }, new MessageHandler()
            {
              @Override
              public final void handleMessage(Message msg)
              {
                MagEditFragment.this.selectColor(text.getColor());
                MagEditFragment.this.colorAdapter.setOnColorPickListener(new ColorPickerAdapter.OnColorPickListener()
                {
                  @Override
                  public final void onColorPicked(String pickedColor)
                  {
                    // The color is stored in the MagDetailText so collectData saves it, and it is
                    // also applied to the view.
                    text.setColor(pickedColor);
                    textView.setTextColor(Color.parseColor(pickedColor));
                    MagEditFragment.this.changed = true;
                  }
                });
              }
            }, true);
          }
        });
      }
    }
  }
  
  /**
   * Clears every widget and adds back the ones saved in fillInPicture. Each saved widget is cast
   * to PinchTextWidget.
   */
  private void refreshWidgets()
  {
    this.multiTouchView.clearWidgets();
    if (this.fillInPicture != null)
    {
      List<PinchWidget> widgets = this.fillInPicture.getWidgets();
      if (widgets != null)
      {
        int widgetSize = widgets.size();
        for (int j = 0; j < widgetSize; j++) {
          this.multiTouchView.addWidget((PinchTextWidget)widgets.get(j));
        }
        this.multiTouchView.invalidate();
      }
    }
  }
  
  /**
   * Sends the slot index and its current image path to an activity started by class name. Every
   * editor uses request code 14101, which onActivityResult hands to applyPictureResult.
   */
  private void launchEditor(int index, String editorName)
  {
    Bundle bundle = new Bundle();
    bundle.putInt("index", index);
    bundle.putBoolean("forResult", true);
    bundle.putString("filepath", this.imagePositions[index].getImagePath());
    ActivityRequest req = new ActivityRequest();
    req.setExtras(bundle);
    req.setRequestCode(14101);
    ((BaseActivity)this.getActivity()).startRequestByName(req, editorName);
  }
  
  /**
   * The text editor opens with empty text. editingTextWidget is cleared so that the 10002 result
   * adds a new widget instead of changing one.
   */
  private void launchTextEditor()
  {
    ActivityRequest req = new ActivityRequest();
    req.setExtras(BookTextEditActivity.createExtras(""));
    req.setRequestCode(10002);
    this.editingTextWidget = null;
    ((BaseActivity)this.getActivity()).startRequest(req, BookTextEditActivity.class);
  }
  
  /**
   * The slot index is stored first because the picker result carries only the file path.
   */
  private void pickPicture(Activity activity, int index)
  {
    this.pendingPicIndex = index;
    ((BaseActivity)activity).startForResult(PhotoSelectActivity.class, 14102);
  }
  
  /**
   * Searches the enum constants linearly by name. It returns null when nothing matches, such as a
   * name cleared after a picture was replaced; callers then leave the bitmap unfiltered.
   */
  static EffectList.FilterType findFilterType(String filterName)
  {
    List<EffectList.FilterType> filters = EffectList.getFilters();
    int filterCount = filters.size();
    for (int k = 0; k < filterCount; k++)
    {
      EffectList.FilterType type = filters.get(k);
      if (type.name().equals(filterName)) {
        return type;
      }
    }
    return null;
  }
  
  /**
   * The view is tagged with its path, which showEffectList checks later. After the load the bitmap
   * is cached for effects, and the saved matrix, face rect, image width and filter are applied
   * again from fillInPicture.
   */
  private void loadImage(final TouchImageView view, String filepath, final int index)
  {
    view.setTag(filepath);
    loadImageWhenLaidOut(view, filepath, index, new MessageHandler()
    {
      @Override
      public final void handleMessage(Message message)
      {
        MagEditFragment.this.bitmapCache.put(index, message.obj);
        view.resetImage();
        // The saved state is read only for slots that fillInPicture covers; slots beyond its image
        // count load the plain bitmap.
        if ((MagEditFragment.this.fillInPicture != null) && (MagEditFragment.this.fillInPicture.getImageCount() > index))
        {
          FillInPicture.ImagePos pos = MagEditFragment.this.fillInPicture.getImagePos(index);
          if (pos != null)
          {
            float[] matrixValues = pos.getMatrixValues();
            if (matrixValues != null)
            {
              Matrix matrix = new Matrix();
              matrix.setValues(matrixValues);
              view.applyMatrix(matrix);
            }
            view.setFaceRect(pos.getFaceRect());
            view.setImageWidth(pos.getImageWidth());
            EffectList.FilterType type = MagEditFragment.findFilterType(pos.getName());
            if (type != null)
            {
              // The filter is applied to the cached source bitmap, and the view shows the filtered
              // result.
              MagEditFragment.this.effectProcessor.setSource((Bitmap)message.obj);
              Bitmap applyed = MagEditFragment.this.effectProcessor.applyFilter(type.ordinal());
              view.setImageBitmap(applyed);
            }
          }
        }
      }
    });
  }
  
  /**
   * The gesture detector is installed even when the slot has no image, so tapping an empty slot
   * still opens the menu. Loading waits for the next global layout so the view has a size, and the
   * listener removes itself after that one call.
   */
  private void loadImageWhenLaidOut(final TouchImageView view, final String path, int index, final MessageHandler callback)
  {
    view.setGestureDetector(new GestureDetector(this.getActivity(), new TouchGestureListener(view, index)));
    if (TextUtils.isEmpty(path))
    {
      view.setImageBitmap(null);
    }
    else
    {
      // Normally the old bitmap is cleared at once. After setItem the first load keeps it visible
      // until the new one arrives, and the flag is then cleared.
      if (!this.fromTemplate) {
        view.setImageBitmap(null);
      } else {
        this.fromTemplate = false;
      }
      view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
      {
        @Override
        public final void onGlobalLayout()
        {
          view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          MagEditFragment.this.imageLoader.displayWithCallback(path, view, callback);
        }
      });
    }
  }
  
  /**
   * Shows the effect strip for a slot, using the cached bitmap as the filter source. The strip is
   * placed at the slot's left, or moved left so its 210 dp width stays inside the foreground
   * image. It goes above the slot when there is room, otherwise below a slot no taller than half
   * the page, and otherwise 20 dp from the top. Nothing happens when the slot has no path tag or
   * no cached bitmap.
   */
  private void showEffectList(int index, final View view)
  {
    Object imageUrl = view.getTag();
    if (imageUrl != null)
    {
      Bitmap temp = (Bitmap)this.bitmapCache.get(index);
      if (temp != null)
      {
        int effectSetWidth = CommonUtils.dipToPx(this.getActivity(), 210.0F);
        int effectSetHeight = CommonUtils.dipToPx(this.getActivity(), 45.0F);
        Log.debug(this.getClass(), "height:" + effectSetHeight + ",width:" + effectSetWidth);
        Log.debug(this.getClass(), "fg height:" + this.foregroundImage.getHeight() + ",width:" + this.foregroundImage.getWidth());
        LinearLayout.LayoutParams mBtnParams = (LinearLayout.LayoutParams)this.effectList.getLayoutParams();
        int effectSetLeft = ((ViewGroup)view.getParent()).getLeft();
        Log.debug(this.getClass(), "bef left:" + effectSetLeft);
        // For example, a slot at left 500 on a 600 px page with a 420 px strip would overflow, so
        // the left margin becomes 600 - 420 = 180.
        if (effectSetLeft + effectSetWidth > this.foregroundImage.getWidth()) {
          effectSetLeft = this.foregroundImage.getWidth() - effectSetWidth;
        }
        mBtnParams.leftMargin = effectSetLeft;
        Log.debug(this.getClass(), "result left:" + effectSetLeft);
        int effectSetTop = ((ViewGroup)view.getParent()).getTop();
        Log.debug(this.getClass(), "bef top:" + view.getTop());
        Log.debug(this.getClass(), "image height:" + view.getHeight());
        if (effectSetTop < effectSetHeight) {
          if (view.getHeight() <= this.foregroundImage.getHeight() / 2) {
            effectSetTop += view.getHeight();
          } else {
            effectSetTop = CommonUtils.dipToPx(this.getActivity(), 20.0F);
          }
        } else {
          effectSetTop -= effectSetHeight;
        }
        mBtnParams.topMargin = effectSetTop;
        this.effectPanel.setVisibility(View.VISIBLE);
        final FillInPicture.ImagePos imagePos = this.imagePositions[index];
        Bitmap effectSource = temp;
        // A recycled source bitmap is loaded again at the same size and cached, so the filters
        // have a usable source.
        if (effectSource.isRecycled())
        {
          effectSource = this.imageLoader.loadBitmap(imagePos.getImagePath(), new com.nostra13.universalimageloader.core.assist.ImageSize(effectSource.getWidth(), effectSource.getHeight()));
          this.bitmapCache.put(index, effectSource);
        }
        this.effectProcessor.setSource(effectSource);
        String selectedFilter = imagePos.getName();
        int thumbWidth = CommonUtils.dipToPx(this.getActivity(), 60.0F);
        // The thumbnails are built from a 60 dp square load of the slot's image.
        Bitmap thumb = this.imageLoader.loadBitmap(imageUrl, new com.nostra13.universalimageloader.core.assist.ImageSize(thumbWidth, thumbWidth));
        this.effectAdapter = new EffectAdapter(thumb);
        this.effectAdapter.setSelectedFilter(selectedFilter);
        this.effectList.setAdapter(this.effectAdapter);
        this.effectList
          .setOnItemClickListener(new com.galnovio.wonderfie.view.horizontallist.AdapterView.OnItemClickListener()
          {
            @Override
            public final void onItemClick(com.galnovio.wonderfie.view.horizontallist.AdapterView<?> adapterView, int position)
            {
              // Picking the already selected effect does nothing. Otherwise the filter is applied
              // to the source and its name is stored in the slot's ImagePos.
              if (MagEditFragment.this.effectAdapter.getSelectedPosition() != position)
              {
                MagEditFragment.this.effectAdapter.setSelectedPosition(position);
                MagEditFragment.this.effectAdapter.notifyDataSetChanged();
                EffectList.FilterType selectedType = (EffectList.FilterType)MagEditFragment.this.effectAdapter.getItem(position);
                Bitmap applyed = MagEditFragment.this.effectProcessor.applyFilter(selectedType.ordinal());
                ((TouchImageView)view).setImageBitmap(applyed);
                imagePos.setName(selectedType.name());
              }
            }
          });
      }
    }
  }
  
  /**
   * The adapter is detached and dropped, so no thumbnail from the last slot stays referenced.
   */
  final void hideEffectList()
  {
    this.effectPanel.setVisibility(View.GONE);
    this.effectList.setAdapter((ListAdapter)null);
    this.effectAdapter = null;
  }
  
  /**
   * Mode 0 loads the page directly. Modes 1 and 2 first copy the current page into the screenshot
   * view, then animate it out against the new page once an image has loaded; mode 1 uses a
   * different pair of animations. One hidden placeholder slot is created per template image
   * position. The layout work waits in the size listener until a page image has a real size.
   */
  private void initPage(final int mode)
  {
    final ImageView viewShot = (ImageView)this.getView().findViewById(R.c.bp);
    // The screenshot view gets the page's current size so the captured bitmap covers it exactly.
    viewShot.getLayoutParams().width = this.pageContainer.getWidth();
    viewShot.getLayoutParams().height = this.pageContainer.getHeight();
    if ((mode == 1) || (mode == 2))
    {
      this.backgroundImage.setOnSizeListener(null);
      this.foregroundImage.setOnSizeListener(null);
      Bitmap bmp = BitmapUtils.captureView(this.pageContainer);
      Log.debug(this.getClass(), "bmp:" + bmp);
      viewShot.setImageBitmap(bmp);
      viewShot.setVisibility(View.VISIBLE);
    }
    Object backgroundResId = this.templateItem.getBackground();
    Object foregroundResId = this.templateItem.getForeground();
    List<ImagePosition> imgPositions = this.templateItem.getImagePositions();
    int selectedImageSize;
    if (imgPositions != null) {
      selectedImageSize = imgPositions.size();
    } else {
      selectedImageSize = 0;
    }
    // Stays invisible when the template has no image positions. initSelectedPic makes it visible
    // again.
    if (selectedImageSize == 0) {
      this.imageContainer.setVisibility(View.INVISIBLE);
    }
    for (int i = 0; i < selectedImageSize; i++)
    {
      ImageView spotView = new ImageView(this.getActivity());
      spotView.setBackgroundResource(this.addPicRes);
      // Slots stay hidden until the size listener has positioned them, so they never show at a
      // wrong place.
      spotView.setVisibility(View.GONE);
      final int index = i;
      spotView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          MagEditFragment.this.pickPicture(getActivity(), index);
        }
      });
      this.imageSlotContainer.addView(spotView);
    }
    MyImageView.SizeListener fillImageListener = new MyImageView.SizeListener()
    {
      @Override
      public final void onSizeChanged(int w, int h)
      {
        // Sizes of 1 px or less are ignored, so only a real layout builds the page.
        if ((w > 1) && (h > 1))
        {
          int selectedImageSize = MagEditFragment.this.imageSlotContainer.getChildCount();
          // This runs only when at least one slot exists, and only once while layoutPending is
          // true. Without slots, the layers, texts and pictures are not added through this
          // listener.
          if ((selectedImageSize != 0) && (MagEditFragment.this.layoutPending))
          {
            MagEditFragment.this.layoutPending = false;
            MagDetailItem.initScale();
            // template coordinates refer to a page 640 wide
            float scale = w / 640.0F;
            Log.info(this.getClass(), "scale:" + scale);
            Log.info(this.getClass(), w + "," + h);
            List<ImagePosition> imgPositions = MagEditFragment.this.templateItem.getImagePositions();
            for (int i = 0; i < selectedImageSize; i++)
            {
              ImageView spotView = (ImageView)MagEditFragment.this.imageSlotContainer.getChildAt(i);
              if (spotView.getVisibility() != View.VISIBLE)
              {
                spotView.setVisibility(View.VISIBLE);
                if (imgPositions != null)
                {
                  ImagePosition pos = (ImagePosition)imgPositions.get(i);
                  RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)spotView.getLayoutParams();
                  // For example, a 480 px wide page gives scale 0.75, and a slot at left 100 with
                  // width 200 becomes margin 75 and width 150.
                  lp.leftMargin = (int)(pos.left * scale);
                  lp.topMargin = (int)(pos.top * scale);
                  lp.width = ((int)(pos.width * scale));
                  lp.height = ((int)(pos.height * scale));
                  Log.info(this.getClass(), "resultLeft:" + lp.leftMargin);
                  Log.info(this.getClass(), "resultTop:" + lp.topMargin);
                  Log.info(this.getClass(), "resultWidth:" + lp.width);
                  Log.info(this.getClass(), "resultHeight:" + lp.height);
                }
              }
            }
            // Runs after the slots are positioned, because initSelectedPic copies each slot's
            // layout params to its picture view.
            MagEditFragment.this.addArticleLayers(scale);
            MagEditFragment.this.addTextLayers(scale);
            MagEditFragment.this.initSelectedPic();
          }
        }
      }
    };
    MessageHandler loadCompleteHandler = new MessageHandler()
    {
      @Override
      public final void handleMessage(Message message)
      {
        // Mode 0 has no transition, so the handler does nothing in that case.
        if ((mode == 1) || (mode == 2))
        {
          int picInAnim = R.a.f;
          int picOutAnim = R.a.g;
          if (mode == 1)
          {
            picInAnim = R.a.h;
            picOutAnim = R.a.e;
          }
          Animation va = AnimationUtils.loadAnimation(MagEditFragment.this.getActivity(), picInAnim);
          va.setAnimationListener(new Animation.AnimationListener()
          {
            @Override
            public final void onAnimationEnd(Animation animation)
            {
              viewShot.setVisibility(View.GONE);
              viewShot.setImageBitmap(null);
            }
            
            @Override
            public final void onAnimationRepeat(Animation animation) {}
            
            @Override
            public final void onAnimationStart(Animation animation) {}
          });
          viewShot.startAnimation(va);
          Animation va2 = AnimationUtils.loadAnimation(MagEditFragment.this.getActivity(), picOutAnim);
          MagEditFragment.this.pageContainer.startAnimation(va2);
        }
      }
    };
    if (backgroundResId != null)
    {
      this.backgroundImage.setOnSizeListener(fillImageListener);
      // An Integer 0 clears the image instead of loading it. The size listener is still attached,
      // so it can fire from the view's own layout.
      if (backgroundResId.equals(0)) {
        this.backgroundImage.setImageBitmap(null);
      } else {
        this.imageLoader.displayWithCallback(backgroundResId, this.backgroundImage, loadCompleteHandler);
      }
    }
    if (foregroundResId != null)
    {
      this.foregroundImage.setOnSizeListener(fillImageListener);
      if (foregroundResId.equals(0)) {
        this.foregroundImage.setImageBitmap(null);
      } else {
        this.imageLoader.displayWithCallback(foregroundResId, this.foregroundImage, loadCompleteHandler);
      }
    }
    // The saved widgets are added right away; only the slots and layers wait for the size
    // listener.
    this.refreshWidgets();
    this.initialized = true;
  }
  
  /**
   * Rebuilds imagePositions with one entry per slot, copying the path, image width, face rect and
   * filter name from fillInPicture but not the matrix. It then matches the picture views in
   * imageContainer to the slots: extra views are removed, existing ones are reused by index, and
   * missing ones are created. Each is tagged with its Integer index for findViewWithTag. A slot's
   * placeholder hides once it has an image path.
   */
  private void initSelectedPic()
  {
    Log.debug(this.getClass(), "initSelectedPic");
    int selectedImageSize = this.imageSlotContainer.getChildCount();
    this.imagePositions = new FillInPicture.ImagePos[selectedImageSize];
    if (this.fillInPicture != null)
    {
      int posSize = this.fillInPicture.getImageCount();
      // Stops at whichever is smaller, the saved image count or the slot count.
      for (int i = 0; (i < posSize) && (selectedImageSize != i); i++)
      {
        FillInPicture.ImagePos pos = this.fillInPicture.getImagePos(i);
        FillInPicture.ImagePos newPos = new FillInPicture.ImagePos();
        if (pos != null)
        {
          newPos.setImagePath(pos.getImagePath());
          newPos.setImageWidth(pos.getImageWidth());
          newPos.setFaceRect(pos.getFaceRect());
          newPos.setName(pos.getName());
        }
        this.imagePositions[i] = newPos;
      }
    }
    this.imageContainer.setVisibility(View.VISIBLE);
    int childCount = this.imageContainer.getChildCount();
    // Removing at the same index again and again takes off the tail. For example, with 5 children
    // and 3 slots, index 3 is removed twice.
    if (childCount > selectedImageSize) {
      for (int i = selectedImageSize; i < childCount; i++) {
        this.imageContainer.removeViewAt(selectedImageSize);
      }
    }
    Log.debug(this.getClass(), childCount + "," + selectedImageSize);
    for (int i = 0; i < selectedImageSize; i++)
    {
      ImageView spotView = (ImageView)this.imageSlotContainer.getChildAt(i);
      FillInPicture.ImagePos imgPos = this.imagePositions[i];
      String imagePath = "";
      if (imgPos != null) {
        imagePath = imgPos.getImagePath();
      }
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)spotView.getLayoutParams();
      // Views left from an earlier page are reused: their image is released first and they take
      // the new slot's size.
      if (childCount > i)
      {
        Log.debug(this.getClass(), "update");
        RelativeLayout parent = (RelativeLayout)this.imageContainer.getChildAt(i);
        if (parent != null)
        {
          parent.setTag(Integer.valueOf(i));
          parent.setLayoutParams(layoutParams);
          TouchImageView iv = (TouchImageView)parent.getChildAt(0);
          iv.release();
          iv.getLayoutParams().width = layoutParams.width;
          iv.getLayoutParams().height = layoutParams.height;
          this.loadImage(iv, imagePath, i);
        }
      }
      else
      {
        Log.debug(this.getClass(), "add");
        try
        {
          RelativeLayout parent = new RelativeLayout(this.getActivity());
          parent.setTag(Integer.valueOf(i));
          parent.setLayoutParams(layoutParams);
          this.imageContainer.addView(parent);
          TouchImageView iv = new TouchImageView(this.getActivity());
          parent.addView(iv, layoutParams.width, layoutParams.height);
          this.loadImage(iv, imagePath, i);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      if (!TextUtils.isEmpty(imagePath)) {
        spotView.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Switches to another template and marks the page changed. Texts and layers in fillInPicture are
   * cleared so the new template's own are used. The first size entries of imagePositions are
   * copied into fillInPicture, appended past its current count and overwritten below it. The page
   * is then rebuilt without a transition.
   */
  public final void setItem(MagDetailItem item)
  {
    this.fromTemplate = true;
    this.changed = true;
    this.resetPage(item);
    int size = this.imageSlotContainer.getChildCount();
    if (this.fillInPicture == null) {
      this.fillInPicture = new FillInPicture(size);
    }
    // Set to null, so addTextLayers and addArticleLayers fall back to the template's lists.
    this.fillInPicture.setTexts(null);
    this.fillInPicture.setLayers(null);
    int posSize = this.fillInPicture.getImageCount();
    for (int i = 0; i < size; i++)
    {
      FillInPicture.ImagePos pos = this.imagePositions[i];
      if (posSize <= i) {
        this.fillInPicture.addImagePos(pos);
      } else {
        this.fillInPicture.setImagePos(i, pos);
      }
    }
    this.initPage(0);
  }
  
  /**
   * Replaces both the template and the filled-in state with a clean changed flag, then rebuilds
   * the page using the given transition mode.
   */
  public final void preCloseFragment(MagDetailItem item, FillInPicture pic, int mode)
  {
    this.changed = false;
    this.resetPage(item);
    this.fillInPicture = pic;
    this.initPage(mode);
  }
  public final void setItemWithPictures(MagDetailItem item, FillInPicture pic, int mode) { preCloseFragment(item, pic, mode); }
  
  /**
   * Clears the slots, layers and open panels so initPage can build the page again. layoutPending
   * is set so the size listener runs once more. imageContainer's picture views are kept, for
   * initSelectedPic to reuse or trim.
   */
  private void resetPage(MagDetailItem item)
  {
    this.layoutPending = true;
    this.imageSlotContainer.removeAllViews();
    this.clearTextSelectViews();
    this.clearArticleSelectViews();
    this.articleContainer.removeAllViews();
    this.textContainer.removeAllViews();
    this.hideEditInput();
    this.hideFontPanel();
    this.hideEffectList();
    this.templateItem = item;
    if (this.onEditClose != null) {
      this.onEditClose.handleMessage(null);
    }
  }
  
  /**
   * Handles an image returned by an editor. The result's index and filepath replace the slot's
   * path and clear its filter name. The bitmap is loaded at once at the view's current size and
   * cached for effects, and the view is found by its Integer tag.
   */
  private void applyPictureResult(Intent data)
  {
    this.changed = true;
    Bundle bundle = data.getExtras();
    int index = bundle.getInt("index");
    String imagePath = bundle.getString("filepath");
    // The entry for the returned index must already exist in imagePositions.
    this.imagePositions[index].setImagePath(imagePath);
    this.imagePositions[index].setName("");
    ViewGroup parent = (ViewGroup)this.imageContainer
      .findViewWithTag(Integer.valueOf(index));
    if (parent != null)
    {
      TouchImageView iv = (TouchImageView)parent.getChildAt(0);
      iv.setImageBitmap(null);
      iv.resetImage();
      if (!TextUtils.isEmpty(imagePath))
      {
        iv.setGestureDetector(new GestureDetector(this.getActivity(), new TouchGestureListener(iv, index)));
        Bitmap tempBmp = this.imageLoader.loadBitmap(imagePath, new com.nostra13.universalimageloader.core.assist.ImageSize(iv.getWidth(), iv.getHeight()));
        this.bitmapCache.put(index, tempBmp);
        iv.setImageBitmap(tempBmp);
        iv.setTag(imagePath);
      }
    }
  }
  
  @Override
  public final void onPause()
  {
    super.onPause();
    // FontListAdapter.release is static and is called only once an adapter has been created.
    if (this.fontAdapter != null) {
      FontListAdapter.release();
    }
  }
  
  /**
   * Binds the views and sets up widget handling: the close and zoom icons are loaded at 25 dp. The
   * page is sized to keep the 640 by 960 ratio inside the screen less fixed margins, and then
   * initPage(0) builds the page. imageLoader must exist at this point, so a template must have
   * been supplied.
   */
  @Override
  public final void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    Log.debug(this.getClass(), "onActivityCreated");
    this.scrollView = ((HvScrollView)this.getView().findViewById(R.c.bA));
    this.pageContainer = ((RelativeLayout)this.getView().findViewById(R.c.bv));
    this.imageSlotContainer = ((RelativeLayout)this.getView().findViewById(R.c.bo));
    this.articleContainer = ((RelativeLayout)this.getView().findViewById(R.c.bq));
    this.articleSelectContainer = ((RelativeLayout)this.getView().findViewById(R.c.br));
    this.textContainer = ((RelativeLayout)this.getView().findViewById(R.c.bs));
    this.textSelectContainer = ((RelativeLayout)this.getView().findViewById(R.c.bt));
    this.imageContainer = ((RelativeLayout)this.getView().findViewById(R.c.by));
    this.backgroundImage = ((MyImageView)this.getView().findViewById(R.c.S));
    this.foregroundImage = ((MyImageView)this.getView().findViewById(R.c.Z));
    this.backgroundImage.setOnTouchListener(null);
    this.foregroundImage.setOnTouchListener(null);
    this.multiTouchView = ((MultiTouchView)this.getView().findViewById(R.c.w));
    int joystickSize = CommonUtils.dipToPx(this.getActivity(), 25.0F);
    com.nostra13.universalimageloader.core.assist.ImageSize iconSize = new com.nostra13.universalimageloader.core.assist.ImageSize(joystickSize, joystickSize);
    Bitmap ivClose = this.imageLoader.loadBitmap(Integer.valueOf(R.drawable.basic_ic_border_close), iconSize);
    Bitmap ivZoom = this.imageLoader.loadBitmap(Integer.valueOf(R.drawable.basic_ic_border_zoom), iconSize);
    this.multiTouchView.setDeleteIcon(ivClose, joystickSize, joystickSize);
    this.multiTouchView.setZoomIcon(ivZoom, joystickSize, joystickSize);
    // Of the three handlers, the first marks the page changed and opens the editor without the
    // keyboard. The second does nothing. The third opens the editor with the keyboard.
    this.multiTouchView.setWidgetListeners(new MessageHandler()
    {
      @Override
      public final void handleMessage(Message msg)
      {
        MagEditFragment.this.changed = true;
        MagEditFragment.this.clearArticleSelection();
        MagEditFragment.this.clearTextSelection();
        MagEditFragment.this.showEditor(MagEditFragment.this.multiTouchView, MagEditFragment.this.createFontCallback(), MagEditFragment.this.createColorCallback(), false);
      }
    }, new MessageHandler()
    {
      @Override
      public final void handleMessage(Message msg) {}
    }, new MessageHandler()
    {
      @Override
      public final void handleMessage(Message msg)
      {
        MagEditFragment.this.showEditor(MagEditFragment.this.multiTouchView, MagEditFragment.this.createFontCallback(), MagEditFragment.this.createColorCallback(), true);
      }
    });
    // After a delete, the first remaining widget is selected. When none are left, the editor
    // closes and the host is told.
    this.multiTouchView.setOnDeleteListener(new MessageHandler()
    {
      @Override
      public final void handleMessage(Message msg)
      {
        List<PinchWidget> widgets = MagEditFragment.this.multiTouchView.getWidgets();
        if ((widgets != null) && (widgets.size() != 0))
        {
          PinchWidget widget = (PinchWidget)widgets.get(0);
          MagEditFragment.this.multiTouchView.selectWidget(widget);
          MagEditFragment.this.multiTouchView.invalidate();
        }
        else
        {
          MagEditFragment.this.hideEditInput();
          if (MagEditFragment.this.onEditClose != null) {
            MagEditFragment.this.onEditClose.handleMessage(null);
          }
        }
      }
    });
    this.effectPanel = ((LinearLayout)this.getView().findViewById(R.c.aK));
    this.effectList = ((HListView)this.getView().findViewById(R.c.K));
    this.effectPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        MagEditFragment.this.hideEffectList();
      }
    });
    // For example, a 1080 by 1920 screen at density 3 leaves 930 by 1605. 930 / 640 ≈ 1.45 is less
    // than 1605 / 960 ≈ 1.67, so the height becomes 930 × 960 / 640 = 1395.
    int pageWidth = SystemUtils.getScreenWidth(this.getActivity())
      - CommonUtils.dipToPx(this.getActivity(), 50.0F);
    int pageHeight = SystemUtils.getScreenHeight(this.getActivity())
      - CommonUtils.dipToPx(this.getActivity(), 105.0F);
    // keep the 640x960 page ratio inside the available space
    if (pageWidth / 640.0F > pageHeight / 960.0F)
    {
      pageWidth = (int)(pageHeight * 640.0F / 960.0F);
    }
    else
    {
      pageHeight = (int)(pageWidth * 960.0F / 640.0F);
    }
    this.backgroundImage.getLayoutParams().width = pageWidth;
    this.foregroundImage.getLayoutParams().width = pageWidth;
    this.backgroundImage.getLayoutParams().height = pageHeight;
    this.foregroundImage.getLayoutParams().height = pageHeight;
    // A tap on the page background drops every selection and closes both panels.
    this.backgroundImage.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        MagEditFragment.this.clearArticleSelection();
        MagEditFragment.this.clearTextSelection();
        MagEditFragment.this.hideEditInput();
        MagEditFragment.this.hideFontPanel();
        if (MagEditFragment.this.onEditClose != null) {
          MagEditFragment.this.onEditClose.handleMessage(null);
        }
      }
    });
    this.initPage(0);
  }
  
  /**
   * One listener per picture slot, holding the slot index and its view. A touch-down drops the
   * text and article selection and closes the panels. A long press opens the effect strip. A
   * single tap either closes an open panel or shows the slot's action menu.
   */
  final class TouchGestureListener
    extends GestureDetector.SimpleOnGestureListener
  {
    int position;
    private View anchorView;
    
    public TouchGestureListener(View anchorView, int positon)
    {
      this.anchorView = anchorView;
      this.position = positon;
    }
    
    @Override
    public final boolean onDown(MotionEvent event)
    {
      clearArticleSelection();
      clearTextSelection();
      hideEditInput();
      hideFontPanel();
      return super.onDown(event);
    }
    
    @Override
    public final void onLongPress(MotionEvent event)
    {
      super.onLongPress(event);
      hideEditInput();
      hideFontPanel();
      if (onEditClose != null) {
        onEditClose.handleMessage(null);
      }
      showEffectList(position, anchorView);
    }
    
    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event)
    {
      Log.debug(this.getClass(), "single tap");
      // hideFontPanel is called before the || test, so both panels are always closed. The menu
      // opens only when neither panel was open.
      boolean editingPanelCancelled = hideEditInput();
      editingPanelCancelled = hideFontPanel() || editingPanelCancelled;
      if (editingPanelCancelled)
      {
        if (onEditClose != null) {
          onEditClose.handleMessage(null);
        }
        return super.onSingleTapConfirmed(event);
      }
      FragmentActivity activity = getActivity();
      final ListPopupWindow popup = new ListPopupWindow(activity);
      popup.setListSelector(getResources().getDrawable(R.drawable.basic_list_selector));
      popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.basic_pop_menu_light_bg));
      popup.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long id)
        {
          // The cases follow the order of the entries built below: 0 replaces the picture, 1 to 3
          // open an editor activity by class name for this slot, and 4 adds a text widget.
          switch (itemIndex)
          {
            default: 
              break;
            case 0: 
              pickPicture(getActivity(), position);
              break;
            case 1: 
              launchEditor(position, "com.galnovio.wonderfie.gui.GrabCutActivity");
              break;
            case 2: 
              launchEditor(position, "com.galnovio.wonderfie.gui.EditActivity");
              break;
            case 3: 
              launchEditor(position, "com.galnovio.wonderfie.gui.ChangeBackgroundActiviy");
              break;
            case 4: 
              launchTextEditor();
            }
          popup.dismiss();
        }
      });
      popup.setModal(true);
      WFApp app = WFApp.getInstance();
      List<Map<String, Object>> datas = new ArrayList();
      Map<String, Object> item = new HashMap();
      item.put("img", Integer.valueOf(R.drawable.mag_ic_edit_menu_replace));
      item.put("name", getString(R.string.wf_book_make_img_replace));
      datas.add(item);
      item = new HashMap();
      item.put("img", Integer.valueOf(R.drawable.mag_ic_edit_menu_people));
      item.put("name", getString(R.string.wf_graph_portriat));
      datas.add(item);
      item = new HashMap();
      item.put("img", Integer.valueOf(R.drawable.mag_ic_edit_menu_filter));
      item.put("name", getString(R.string.wf_graph_filter));
      datas.add(item);
      item = new HashMap();
      item.put("img", Integer.valueOf(R.drawable.mag_ic_edit_menu_change));
      item.put("name", getString(R.string.wf_graph_synthesis_photo));
      datas.add(item);
      item = new HashMap();
      item.put("img", Integer.valueOf(R.drawable.mag_ic_edit_menu_text));
      item.put("name", getString(R.string.wf_book_make_text_add));
      datas.add(item);
      SimpleAdapter adapter = new SimpleAdapter(app, datas, R.d.U, new String[] { "img", "name" }, new int[] { R.c.ab,
        R.c.bT });
      popup.setAdapter(adapter);
      // Centers the 120 dp popup on the slot by moving it 60 dp left of the slot's center. The
      // negative vertical offset pulls it up from below the anchor by half the slot's height plus
      // its top. For example, a 300 px wide slot at left 0 gives 150 px minus 60 dp.
      int hOffset = (this.anchorView.getLeft() + this.anchorView.getWidth() / 2) - CommonUtils.dipToPx(WFApp.getInstance(), 60.0F);
      int vOffset = this.anchorView.getTop() + this.anchorView.getHeight() / 2;
      popup.setHorizontalOffset(hOffset);
      popup.setVerticalOffset(-vOffset);
      final View v = this.anchorView;
      if (v != null) {
        popup.setAnchorView(v);
      }
      popup.setWidth(CommonUtils.dipToPx(getActivity(), 120.0F));
      popup.show();
      return super.onSingleTapConfirmed(event);
    }
  }
  
  /**
   * Returns false before the first initPage and true while changed is set. Otherwise it asks each
   * slot's picture view, found by its Integer tag, whether it was modified.
   */
  public final boolean hasChanges()
  {
    Log.debug(this.getClass(), "isChange" + this.changed);
    if (!this.initialized) {
      return false;
    }
    if (this.changed) {
      return true;
    }
    int childCount = this.imageSlotContainer.getChildCount();
    int n = childCount;
    int i = 0;
    for (; i < n; i++)
    {
      ViewGroup parent = (ViewGroup)this.imageContainer
        .findViewWithTag(Integer.valueOf(i));
      if (parent != null)
      {
        TouchImageView iv = (TouchImageView)parent.getChildAt(0);
        if ((iv != null) && (iv.isModified())) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Saves the page as a JPEG named by the current time in store directory 0. Returns the file
   * name, or an empty string if saving failed.
   */
  public final String captureImage()
  {
    String filename = BookStore.getImageDir(0)
      + System.currentTimeMillis() + ".jpg";
    boolean d = BitmapUtils.saveViewShot(this.pageContainer, filename);
    Log.warn(this.getClass(), "viewshot:" + d);
    String ret = "";
    if (d) {
      ret = filename;
    }
    return ret;
  }
  
  /**
   * Copies the current widgets, texts and layers into fillInPicture as new lists and returns it
   * with the template, the imagePositions array and the picture container. Empty text or layer
   * lists leave fillInPicture's earlier values unchanged.
   */
  public final Map<String, Object> collectData()
  {
    if ((this.fillInPicture != null) && (this.multiTouchView != null))
    {
      List<PinchWidget> widgets = this.multiTouchView.getWidgets();
      if (widgets != null)
      {
        ArrayList<PinchWidget> ws = new ArrayList();
        ws.addAll(widgets);
        this.fillInPicture.setWidgets(ws);
      }
    }
    if ((this.textList != null) && (this.textList.size() > 0))
    {
      ArrayList<MagDetailText> ts = new ArrayList();
      ts.addAll(this.textList);
      this.fillInPicture.setTexts(ts);
    }
    if ((this.layerList != null) && (this.layerList.size() > 0))
    {
      ArrayList<MagDetailLayer> ls = new ArrayList();
      ls.addAll(this.layerList);
      this.fillInPicture.setLayers(ls);
    }
    Map<String, Object> r = new HashMap();
    r.put("fill_picture", this.fillInPicture);
    r.put("detailTemp", this.templateItem);
    r.put("finalPaths", this.imagePositions);
    r.put("mypicView", this.imageContainer);
    return r;
  }
  
  /**
   * Clears the dirty flag and releases the image in each slot's picture view, found by its Integer
   * tag.
   */
  public final void releaseImages()
  {
    this.changed = false;
    int childCount = this.imageSlotContainer.getChildCount();
    int n = childCount;
    int i = 0;
    for (; i < n; i++)
    {
      ViewGroup parent = (ViewGroup)this.imageContainer.findViewWithTag(Integer.valueOf(i));
      if (parent != null)
      {
        TouchImageView iv = (TouchImageView)parent.getChildAt(0);
        if (iv != null) {
          iv.release();
        }
      }
    }
  }
  
  /**
   * Drops every selection and highlight, closes the text, font and effect panels, and tells the
   * host the editor closed.
   */
  public final void reset()
  {
    this.clearTextSelectViews();
    this.clearArticleSelectViews();
    this.clearTextSelection();
    this.clearArticleSelection();
    if (this.multiTouchView != null)
    {
      this.multiTouchView.clearSelection();
      this.multiTouchView.invalidate();
    }
    this.hideEditInput();
    this.hideFontPanel();
    if (this.onEditClose != null) {
      this.onEditClose.handleMessage(null);
    }
    this.hideEffectList();
  }
  
  public final boolean isInitialized()
  {
    return this.initialized;
  }
  
  /**
   * Drops references to the views and page data once the fragment is destroyed.
   */
  @Override
  public final void onDestroy()
  {
    super.onDestroy();
    Log.debug(this.getClass(), "onDestroy");
    this.pageContainer = null;
    this.imageContainer = null;
    this.imageSlotContainer = null;
    this.backgroundImage = null;
    this.foregroundImage = null;
    this.templateItem = null;
    this.imagePositions = null;
  }
  
  public final MagDetailItem getTemplate()
  {
    return this.templateItem;
  }
  
  /**
   * Dispatches results by the request codes this fragment starts with. 10002 adds or updates a
   * text widget. 14102 places a picked photo in pendingPicIndex's slot. 14101, 15426 and 15427
   * take an edited image through applyPictureResult, each with its own notifyActivity string.
   * 16322 stores edited article text. A cancelled 10001 or 16322 clears the editing references.
   */
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode)
    {
    default: 
      break;
    case 10001: 
      if (resultCode == Activity.RESULT_OK)
      {
        String text = data.getStringExtra("result");
        if ((this.editingText != null) && (this.editingView != null))
        {
          this.editingText.setText(text);
          this.editingView.setText(text);
          this.changed = true;
        }
      }
      else
      {
        this.editingText = null;
        this.editingView = null;
      }
      break;
    case 10002: 
      if (resultCode == Activity.RESULT_OK)
      {
        String text = data.getStringExtra("result");
        Log.warn(this.getClass(), text + " " + this.editingTextWidget);
        // Empty text from the text editor is ignored, and editingTextWidget is cleared.
        if (!TextUtils.isEmpty(text))
        {
          if (this.editingTextWidget == null)
          {
            // A new widget is sized against the page container and starts at 40 dp text, then
            // becomes the selected widget so showEditor can read it.
            int containerWidth = this.pageContainer.getWidth();
            int containerHeight = this.pageContainer.getHeight();
            PinchTextWidget textWidget = new PinchTextWidget(text);
            textWidget.setContainerSize(containerWidth, containerHeight);
            textWidget.setTextSize(
              (float)CommonUtils.dipToPx(this.getActivity(), 40.0F));
            this.multiTouchView.addWidget(textWidget);
            this.multiTouchView.selectWidget(textWidget);
          }
          else
          {
            this.editingTextWidget.setText(text);
          }
          this.multiTouchView.invalidate();
          this.showEditor(this.multiTouchView, this.createFontCallback(), this.createColorCallback(), true);
          this.changed = true;
        }
        else
        {
          this.editingTextWidget = null;
        }
      }
      break;
    case 14102: 
      if (resultCode == Activity.RESULT_OK)
      {
        this.notifyActivity(R.string.ga_freecombmag_changepic);
        Bundle bundle = data.getExtras();
        String filepath = bundle.getString("filepath");
        if (!TextUtils.isEmpty(filepath))
        {
          FillInPicture.ImagePos pos = this.imagePositions[this.pendingPicIndex];
          if (pos == null)
          {
            pos = new FillInPicture.ImagePos();
            this.imagePositions[this.pendingPicIndex] = pos;
          }
          // The filter name is cleared before the same-path check, so choosing the same photo
          // again still drops the filter but does not reload or set changed.
          pos.setName("");
          String lastPath = pos.getImagePath();
          if ((lastPath != null) && (lastPath.equals(filepath))) {
            return;
          }
          this.changed = true;
          pos.setImagePath(filepath);
          ImageView spotView = (ImageView)this.imageSlotContainer
            .getChildAt(this.pendingPicIndex);
          spotView.getLayoutParams();
          
          ViewGroup parent = (ViewGroup)this.imageContainer
            .findViewWithTag(Integer.valueOf(this.pendingPicIndex));
          if (parent != null)
          {
            TouchImageView iv = (TouchImageView)parent.getChildAt(0);
            iv.setImageBitmap(null);
            iv.resetImage();
            iv.setTag(filepath);
            final FillInPicture.ImagePos imagePos = pos;
            // The new photo loads after layout like any slot image. Once loaded, its bitmap is
            // cached and face detection runs on a separate thread. The detected rect and the
            // bitmap width are stored in the slot's ImagePos.
            loadImageWhenLaidOut(iv, filepath, this.pendingPicIndex, new MessageHandler()
            {
              @Override
              public final void handleMessage(final Message message)
              {
                MagEditFragment.this.bitmapCache.put(pendingPicIndex, message.obj);
                // face detection runs off the UI thread
                new Thread(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Bitmap temp = (Bitmap)message.obj;
                    if (temp != null)
                    {
                      Rect rect = FaceDetector.detectFace(getActivity(), temp);
                      imagePos.setFaceRect(rect);
                      imagePos.setImageWidth(temp.getWidth());
                    }
                  }
                }).start();
              }
            });
            if (!TextUtils.isEmpty(filepath)) {
              spotView.setVisibility(View.GONE);
            } else {
              spotView.setVisibility(View.VISIBLE);
            }
          }
        }
      }
      break;
    case 14101: 
      if (resultCode == Activity.RESULT_OK)
      {
        this.notifyActivity(R.string.ga_portrit);
        this.applyPictureResult(data);
      }
      break;
    case 15426: 
      if (resultCode == Activity.RESULT_OK)
      {
        this.notifyActivity(R.string.ga_bookbasic_synthesis);
        this.applyPictureResult(data);
      }
      break;
    case 15427: 
      if (resultCode == Activity.RESULT_OK)
      {
        this.notifyActivity(R.string.ga_filter);
        this.applyPictureResult(data);
      }
      break;
    case 16322: 
      if (resultCode == Activity.RESULT_OK)
      {
        String text = data.getStringExtra("result");
        if ((this.editingLayer != null) && (this.editingView != null))
        {
          // The new text is written into the layer's extra JSON, so collectData saves it, and it
          // is also shown in the article view.
          LayerExtraArticle extra = LayerExtraArticle.parse(this.editingLayer.getExtra());
          extra.setText(text);
          this.editingLayer.setExtra(extra.toJson().toString());
          this.editingView.setText(text);
          this.changed = true;
        }
      }
      else
      {
        this.editingLayer = null;
        this.editingView = null;
      }
      break;
    }
  }
}
