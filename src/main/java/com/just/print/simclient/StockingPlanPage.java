/*
 * Builds a screen that lists the products of one chosen brand category with editable quantity,
 * unit price and row total, then sends the category's plan to a sync handler. activate loads
 * products from the provider, fills the category spinner through loadCategories and calls render;
 * changing either spinner calls render again. Each row edit is written to SharedPreferences under
 * a key made of category, weeks and product id, so every category-and-weeks pair keeps its own
 * draft, and render reads these saved values back over the suggested ones. sync gathers saved rows
 * with a positive quantity into one plan. On success the draft is removed; on failure the plan is
 * kept for a retry. Money is held as integer cents throughout.
 */
package com.just.print.simclient;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Brand-category planner with local draft and one synchronized stocking order. */
final class StockingPlanPage {
  /**
   * An exception thrown here is caught in activate, which shows its message in place of the rows.
   */
  interface CatalogProvider { JSONArray products() throws Exception; }
  /**
   * Returning normally counts as success and clears the local draft; any exception leaves the
   * draft and the plan in place.
   */
  interface SyncHandler { void sync(JSONObject plan) throws Exception; }
  /**
   * Receives the product's id, or -1 when the product has no id.
   */
  interface ProductClickHandler { void open(int productId); }

  private final Activity activity;
  private final CatalogProvider provider;
  private final SyncHandler syncHandler;
  private final ProductClickHandler productClickHandler;
  /**
   * root holds the scroll area, status, spinners and button; listContent sits inside the scroll
   * and holds header, rows, note and total; rows is emptied on every render.
   */
  private final LinearLayout root, listContent, rows, header;
  private final Spinner category, weeks;
  private final TextView total, status;
  private final EditText note;
  private final SharedPreferences prefs;
  /**
   * Empty until activate replaces it, so render and sync loop over nothing before then.
   */
  private JSONArray products = new JSONArray();
  /**
   * Null until loadCategories sets it; key and noteKey treat null as empty text.
   */
  private String selectedCategory;
  /**
   * Always the weeks spinner position plus one, so 1 to 5; the default 3 matches setSelection(2).
   */
  private int selectedWeeks = 3;
  private final Button syncButton;
  /**
   * Set just before the handler is called and cleared only after it returns, so after a failure
   * the next sync of the same category and weeks resends this plan with its draftId.
   */
  private JSONObject failedPlan;

  StockingPlanPage(Activity activity, String base, CatalogProvider provider, SyncHandler handler,
                   ProductClickHandler clicks) {
    this.activity = activity; this.provider = provider; this.syncHandler = handler;
    this.productClickHandler = clicks;
    root = new LinearLayout(activity); listContent = new LinearLayout(activity); rows = new LinearLayout(activity);
    header = new LinearLayout(activity);
    category = new Spinner(activity); weeks = new Spinner(activity);
    total = new TextView(activity); status = new TextView(activity);
    note = new EditText(activity);
    // One private preferences file serves all categories; entries are told apart by the category
    // and weeks prefix built in key and noteKey.
    prefs = activity.getSharedPreferences("stocking_plans", Activity.MODE_PRIVATE);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(18), dp(18), dp(18), dp(8));
    listContent.setOrientation(LinearLayout.VERTICAL);
    header.setOrientation(LinearLayout.HORIZONTAL);
    rows.setOrientation(LinearLayout.VERTICAL);
    ScrollView scroll = new ScrollView(activity); scroll.addView(listContent);
    // addHeader gives QTY, Price and Total fixed widths of 58, 78 and 82 dp, the same widths
    // render gives the row editors, and Name the remaining width.
    addHeader("Name", 1f); addHeader("QTY", .18f); addHeader("Price", .28f); addHeader("Total", .30f);
    listContent.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38))); listContent.addView(rows);
    note.setHint("Note"); note.setSingleLine(false); note.setBackground(panelBorder(0xFF9AA9B2, 5));
    total.setTextSize(16);
    listContent.addView(note, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52))); listContent.addView(total);
    // Height 0 with weight 1 lets the scroll take the leftover height, keeping status, spinners
    // and button at the bottom.
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    LinearLayout controls = new LinearLayout(activity); controls.setPadding(0, dp(8), 0, dp(8));
    SimClientActivity.styleDropdown(activity, category); SimClientActivity.styleDropdown(activity, weeks);
    LinearLayout.LayoutParams c = new LinearLayout.LayoutParams(0, dp(44), 1); c.rightMargin = dp(6); controls.addView(category, c);
    LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(0, dp(44), 1); w.leftMargin = dp(6); controls.addView(weeks, w);
    // Every keystroke commits the note under the current category and weeks; the setText in render
    // also fires this and writes the loaded value back.
    note.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int cc){} public void onTextChanged(CharSequence s,int a,int b,int cc){saveNote(s.toString());} public void afterTextChanged(Editable e){} });
    status.setTextSize(14); status.setTextColor(0xFF176B78); root.addView(status);
    root.addView(controls);
    syncButton = new Button(activity); syncButton.setText("Sync to POS");
    SimClientActivity.stylePrimaryButton(activity, syncButton);
    syncButton.setOnClickListener(v -> sync());
    LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); buttonLp.topMargin = dp(6);
    root.addView(syncButton, buttonLp);
    category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
      @Override public void onNothingSelected(AdapterView<?> p){}
      @Override public void onItemSelected(AdapterView<?> p,View v,int pos,long id){
        Adapter adapter=p.getAdapter();
        // An entry counts as selectable only when the adapter is an ArrayAdapter reporting it
        // enabled.
        boolean enabled=adapter instanceof ArrayAdapter && ((ArrayAdapter<?>)adapter).isEnabled(pos);
        if(pos<0||!enabled){
          // Restores the earlier choice by finding the entry whose text equals selectedCategory;
          // if none matches, the selection stays where it is.
          if(adapter instanceof ArrayAdapter){int old=-1;for(int i=0;i<adapter.getCount();i++)if(String.valueOf(adapter.getItem(i)).equals(selectedCategory))old=i;if(old>=0)p.setSelection(old);}
          return;
        }
        selectedCategory=String.valueOf(p.getItemAtPosition(pos));render();
      }});
    weeks.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_item,new String[]{"1 week","2 weeks","3 weeks","4 weeks","5 weeks"}));
    weeks.setSelection(2); weeks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
      @Override public void onNothingSelected(AdapterView<?> p){}
      @Override public void onItemSelected(AdapterView<?> p,View v,int pos,long id){selectedWeeks=pos+1;render();}});
  }

  View view(){return root;}
  /**
   * Reloads products on every call; on failure only the rows are replaced by the message, and the
   * categories and selection stay as before.
   */
  void activate(){try{products=provider.products();loadCategories();render();}catch(Exception e){rows.removeAllViews();rows.addView(text("Could not load local inventory: "+e.getMessage()));}}

  /**
   * Collects categories in product order, dropping case-insensitive repeats so the first spelling
   * wins, then keeps only names in the fixed brand list.
   */
  private void loadCategories()throws Exception{
    LinkedHashSet<String> categories=new LinkedHashSet<>();
    for(int i=0;i<products.length();i++){String c=products.getJSONObject(i).optString("category","");boolean dupe=false;for(String x:categories)if(x.equalsIgnoreCase(c)){dupe=true;break;}if(!dupe)categories.add(c);}    ArrayList<String> limited=new ArrayList<>();
    String[] wanted={"LABATT","MOLSON","SLEEMAN","POPPERS","BENSON","IMPERIAL","JTI MD","COSTCO","LAIT","QUECAN","MONDOUX"};
    for(String c:categories){for(String w:wanted)if(c.equalsIgnoreCase(w)){limited.add(c);break;}}
    // The old choice survives only if it is still listed (case-sensitive) and categoryColor gives
    // 0 for it; otherwise BENSON if listed, else empty.
    if(selectedCategory==null||!limited.contains(selectedCategory)||ProductCatalog.categoryColor(selectedCategory)!=0)selectedCategory=limited.contains("BENSON")?"BENSON":"";
    // When still empty, the first listed category with color 0 is taken; if none has color 0 it
    // stays empty, and render then matches only products whose category text is empty.
    if(selectedCategory.isEmpty()){for(String candidate:limited)if(ProductCatalog.categoryColor(candidate)==0){selectedCategory=candidate;break;}}
    // Every entry is enabled and drawn in its categoryColor, or the default dark text when that
    // color is 0.
    category.setAdapter(new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item,limited){public boolean isEnabled(int p){return true;}public boolean areAllItemsEnabled(){return true;}@Override public View getView(int p,View v,ViewGroup g){TextView t=(TextView)super.getView(p,v,g);int color=ProductCatalog.categoryColor(getItem(p));t.setTextColor(color==0?0xFF16344B:color);return t;}
      @Override public View getDropDownView(int p,View v,ViewGroup g){TextView t=(TextView)super.getDropDownView(p,v,g);int color=ProductCatalog.categoryColor(getItem(p));t.setTextColor(color==0?0xFF16344B:color);t.setEnabled(true);t.setAlpha(1f);return t;}});
    int index=limited.indexOf(selectedCategory);if(index>=0)category.setSelection(index);
  }
  private void render(){
    // The note is reloaded for the current category and weeks before the rows are rebuilt.
    rows.removeAllViews();long grand=0;int rendered=0;note.setText(prefs.getString(noteKey(),""));
    for(int i=0;i<products.length();i++)try{
      JSONObject p=products.getJSONObject(i);if(!selectedCategory.equalsIgnoreCase(p.optString("category")))continue;
      // A product whose suggested quantity is 0 or less is skipped even when a draft exists;
      // otherwise a saved quantity replaces the suggestion.
      JSONObject saved=readPlan(p.optInt("id"));int qty=StockingPlanCalculator.quantity(p,selectedCategory,selectedWeeks);if(qty<=0)continue;if(saved!=null)qty=saved.optInt("quantity",qty);
      // Price comes from the saved draft, else from the product cost parsed to cents; total from
      // the draft, else quantity times price. Example: quantity 4 at 1250 cents gives 5000, shown
      // as 50.00.
      String priceText=ProductCatalog.money(p,"cost");int price=saved!=null&&saved.has("price")?saved.optInt("price",0):parse(priceText);int rowTotal=saved!=null&&saved.has("total")?saved.optInt("total",qty*price):qty*price;
      EditText q=number(String.valueOf(qty)),pr=number(String.format(Locale.ROOT,"%.2f",price/100.0)),t=number(String.format(Locale.ROOT,"%.2f",rowTotal/100.0));
      TextView nameView=text(p.optString("mnemonic",p.optString("subject",p.optString("code"))));nameView.setTextColor(0xFF1976D2);nameView.setPaintFlags(nameView.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);nameView.setClickable(true);nameView.setContentDescription("Edit "+nameView.getText());nameView.setOnClickListener(v->productClickHandler.open(p.optInt("id",-1)));
      LinearLayout line=new LinearLayout(activity);line.setGravity(Gravity.CENTER_VERTICAL);nameView.setGravity(Gravity.CENTER_VERTICAL);LinearLayout.LayoutParams nameLp=new LinearLayout.LayoutParams(0,dp(48),1);nameLp.gravity=Gravity.CENTER_VERTICAL;line.addView(nameView,nameLp);LinearLayout.LayoutParams ql=new LinearLayout.LayoutParams(dp(58),dp(48));ql.gravity=Gravity.CENTER_VERTICAL;line.addView(q,ql);LinearLayout.LayoutParams pl=new LinearLayout.LayoutParams(dp(78),dp(48));pl.gravity=Gravity.CENTER_VERTICAL;line.addView(pr,pl);LinearLayout.LayoutParams tl=new LinearLayout.LayoutParams(dp(82),dp(48));tl.gravity=Gravity.CENTER_VERTICAL;line.addView(t,tl);rows.addView(line);
      // syncing is per row and stops the watcher reacting to its own writes into the other fields
      // of the same row.
      rendered++;final JSONObject product=p;final boolean[]syncing={false};
      TextWatcher recalc=new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}
        public void onTextChanged(CharSequence s,int a,int b,int c){if(syncing[0])return;
          // Editing quantity or price recomputes total as units times unit price; editing total
          // with units above 0 recomputes price as total divided by units. Example: total 30.00
          // over 4 units gives price 7.50.
          try{int units=Math.max(0,ProductCatalog.expressionQuantity(q.getText().toString()));
            if(s==q.getText()||s==pr.getText()){int unit=parse(pr.getText().toString());syncing[0]=true;t.setText(String.format(Locale.ROOT,"%.2f",units*unit/100.0));syncing[0]=false;}
            else if(units>0){int tax=parse(t.getText().toString());syncing[0]=true;pr.setText(String.format(Locale.ROOT,"%.2f",(double)tax/units/100.0));syncing[0]=false;}
            // Each accepted change is saved at once; unparsable partial input is swallowed,
            // leaving the other fields as they were.
            saveRow(product,q,pr,t);}catch(Exception ignored){}}
        public void afterTextChanged(Editable s){}};
      q.addTextChangedListener(recalc);pr.addTextChangedListener(recalc);t.addTextChangedListener(recalc);
      // Losing focus rewrites the field in canonical form, quantity as a whole number of at least
      // 0 and money as two decimals, then saves; invalid text gets the exception message as its
      // error and is not saved.
      for(EditText editor:new EditText[]{q,pr,t})editor.setOnFocusChangeListener((view,focused)->{if(focused)return;try{editor.setText(editor==q?String.valueOf(Math.max(0,ProductCatalog.expressionQuantity(editor.getText().toString()))):String.format(Locale.ROOT,"%.2f",parse(editor.getText().toString())/100.0));editor.setError(null);saveRow(product,q,pr,t);}catch(IllegalArgumentException invalid){editor.setError(invalid.getMessage());}});
      // Negative row totals count as 0; the total label is computed only here, so edits show in it
      // after the next render.
      grand+=Math.max(0,parse(t.getText().toString()));
    }catch(Exception ignored){}
    total.setText("Total: "+String.format(Locale.ROOT,"%.2f",grand/100.0)+"  ("+rendered+" item(s))");
  }
  private JSONObject readPlan(int id)throws Exception{String saved=prefs.getString(key(id),null);return saved==null?null:new JSONObject(saved);}
  /**
   * Stores quantity, price and total in cents plus the current note; commit writes synchronously,
   * and any failure is ignored.
   */
  private void saveRow(JSONObject p,EditText q,EditText pr,EditText t){try{prefs.edit().putString(key(p.getInt("id")),new JSONObject().put("quantity",Math.max(0,ProductCatalog.expressionQuantity(q.getText().toString()))).put("price",parse(pr.getText().toString())).put("total",parse(t.getText().toString())).put("note",note.getText().toString()).toString()).commit();}catch(Exception ignored){}}
  /**
   * Builds keys such as "BENSON:3:42", so the same product keeps separate drafts for each category
   * and weeks value.
   */
  private String key(int productId){return (selectedCategory==null?"":selectedCategory)+":"+selectedWeeks+":"+productId;}
  private String noteKey(){return (selectedCategory==null?"":selectedCategory)+":"+selectedWeeks+":note";}
  private void saveNote(String value){prefs.edit().putString(noteKey(),value).commit();}
  /**
   * Only rows with a saved draft are sent; rows still showing a suggested quantity have no entry
   * and are left out. Each row's totalCents is quantity times saved price, so 4 at 750 gives 3000,
   * not the saved total. Any exception here, including the empty check, sets the button to Retry
   * sync.
   */
  private void sync(){try{JSONArray out=new JSONArray();int amount=0;for(int i=0;i<products.length();i++){JSONObject p=products.getJSONObject(i);if(!selectedCategory.equalsIgnoreCase(p.optString("category")))continue;JSONObject s=readPlan(p.optInt("id"));if(s==null||s.optInt("quantity",0)<=0)continue;int q=s.optInt("quantity"),pr=s.optInt("price",0);out.put(new JSONObject().put("productId",p.getInt("id")).put("name",p.optString("mnemonic",p.optString("subject",p.optString("code")))).put("category",selectedCategory).put("quantity",q).put("totalCents",q*pr));amount+=q*pr;}
      if(out.length()==0)throw new IllegalArgumentException("There are no stocking quantities to sync.");
      // A retained failed plan of this category and weeks is sent unchanged, ignoring any draft
      // edits made since it failed; another category or weeks gets its own plan.
      JSONObject plan=failedPlan!=null&&selectedCategory.equals(failedPlan.optString("category"))&&selectedWeeks==failedPlan.optInt("weeks")?failedPlan:new JSONObject().put("draftId",UUID.randomUUID().toString()).put("category",selectedCategory).put("weeks",selectedWeeks)
          .put("note",note.getText().toString()).put("totalCents",amount).put("rows",out);status.setText("Saving stocking plan to POS\u2026");syncButton.setEnabled(false);failedPlan=plan;syncHandler.sync(plan);
      // After the handler returns, every product's key for this category and weeks is removed
      // along with the note, and render shows the suggested quantities again.
      for(int i=0;i<products.length();i++){JSONObject p=products.getJSONObject(i);prefs.edit().remove(key(p.getInt("id"))).remove(noteKey()).commit();}render();failedPlan=null;syncButton.setText("Sync to POS");status.setText("Saved to POS successfully. Local draft cleared.");syncButton.setEnabled(true);Toast.makeText(activity,"Stocking plan synced to POS.",Toast.LENGTH_LONG).show();}
    catch(Exception e){syncButton.setText("Retry sync");syncButton.setEnabled(true);status.setText("POS sync failed: "+(e.getMessage()==null?e.getClass().getSimpleName():e.getMessage())+"\nDraft retained locally. Tap Retry sync.");Toast.makeText(activity,"Stocking sync failed. Draft retained; tap Retry sync.",Toast.LENGTH_LONG).show();}}
  /**
   * A dash value becomes an empty field; select-all on focus lets typing replace the whole value.
   */
  private EditText number(String value){EditText e=new EditText(activity);e.setText(value.equals("—")?"":value);e.setTextSize(15);e.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);CalculationInput.configure(e);e.setSelectAllOnFocus(true);return e;}
  private TextView text(String value){TextView t=new TextView(activity);t.setText(value);t.setTextSize(15);t.setTextColor(0xFF16344B);return t;}
  private void addHeader(String value, float weight){TextView t=text(value);t.setTextSize(12);t.setTypeface(null,Typeface.BOLD);int fixedWidth=value.equals("QTY")?58:value.equals("Price")?78:value.equals("Total")?82:0;header.addView(t,fixedWidth==0?new LinearLayout.LayoutParams(0,dp(38),1):new LinearLayout.LayoutParams(dp(fixedWidth),dp(38)));}
  private GradientDrawable panelBorder(int accent,int radius){GradientDrawable d=new GradientDrawable();d.setColor(0x00FFFFFF);d.setCornerRadius(dp(radius));d.setStroke(dp(1),accent);return d;}
  /**
   * dp rounds a density-independent size to pixels; at density 2.0, dp(18) gives 36.
   */
  private int parse(String s){return ProductCatalog.expressionCents(s);} private int dp(int v){return Math.round(v*activity.getResources().getDisplayMetrics().density);}
}
