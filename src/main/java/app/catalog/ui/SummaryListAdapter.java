/*
 * Fills one list row per catalog summary. Each row shows the catalog's icon and label, its object
 * count and up to four typed price totals, then the same kind of figures for the collection,
 * to-buy, to-sold and to-exchange groups. newView looks up every child view once and stores them
 * in a ViewHolder set as the row's tag, and bindView reads that tag back to write text and
 * visibility from a CatalogSummary. Price type names and unit symbols come from the static Session
 * arrays, and each group's block is hidden when its mode string resource is empty. Amounts under
 * 100 print with two decimals and larger ones as whole numbers, both with grouping.
 */
package app.catalog.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.catalog.CatalogSummary;
import app.catalog.CollectionStats;
import app.files.FileUtils;
import androidx.core.content.ContextCompat;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;

/**
 * This class gives ResourceListAdapter the row layout id through its constructor and adds view
 * lookup and per-item binding on top of it.
 */
public final class SummaryListAdapter extends ResourceListAdapter {

    /**
     * Returns a row that has a ViewHolder as its tag. bindView depends on that tag, so any row
     * passed to bindView must have come from here.
     */
    @Override
    public final View newView(Context context, ViewGroup parent, int position) {
        // Every findViewById below searches inside this row. If an id is missing from the row, the
        // matching holder field stays null and bindView throws a NullPointerException when it
        // first writes to that view.
        View row = super.newView(context, parent, position);
        // The holder is built once per row. bindView runs each time the row is reused for another
        // item and reads the cached references instead of repeating these lookups.
        ViewHolder viewHolder = new ViewHolder();
        // The lookups are grouped by section: catalog, collection, to-buy, sold and exchange.
        // Within a section the four price views are slots 1 to 4.
        viewHolder.catalogImage = row.findViewById(R.id.imgCatalog);
        viewHolder.catalogName = row.findViewById(R.id.tvCatalogName);
        viewHolder.catalogNbRef = row.findViewById(R.id.tv_nbref_catalog);
        viewHolder.catalogPrice1 = row.findViewById(R.id.tv_price_type1_catalog);
        viewHolder.catalogPrice2 = row.findViewById(R.id.tv_price_type2_catalog);
        viewHolder.catalogPrice3 = row.findViewById(R.id.tv_price_type3_catalog);
        viewHolder.catalogPrice4 = row.findViewById(R.id.tv_price_type4_catalog);
        viewHolder.collectionNbRef = row.findViewById(R.id.tv_nbref_collection);
        viewHolder.collectionPrice1 = row.findViewById(R.id.tv_nbprice_type1_collection);
        viewHolder.collectionPrice2 = row.findViewById(R.id.tv_nbprice_type2_collection);
        viewHolder.collectionPrice3 = row.findViewById(R.id.tv_nbprice_type3_collection);
        viewHolder.collectionPrice4 = row.findViewById(R.id.tv_nbprice_type4_collection);
        viewHolder.collectionBuyingPrice = row.findViewById(R.id.tv_buying_price_collection);
        viewHolder.toBuyNbRef = row.findViewById(R.id.tv_nbref_to_buy);
        viewHolder.toBuyPrice1 = row.findViewById(R.id.tv_nbprice_type1_to_buy);
        viewHolder.toBuyPrice2 = row.findViewById(R.id.tv_nbprice_type2_to_buy);
        viewHolder.toBuyPrice3 = row.findViewById(R.id.tv_nbprice_type3_to_buy);
        viewHolder.toBuyPrice4 = row.findViewById(R.id.tv_nbprice_type4_to_buy);
        // The ids containing to_sold are stored in the sold* fields. The names differ, but each id
        // maps to exactly one field.
        viewHolder.soldNbRef = row.findViewById(R.id.tv_nbref_to_sold);
        viewHolder.soldPrice1 = row.findViewById(R.id.tv_nbprice_type1_to_sold);
        viewHolder.soldPrice2 = row.findViewById(R.id.tv_nbprice_type2_to_sold);
        viewHolder.soldPrice3 = row.findViewById(R.id.tv_nbprice_type3_to_sold);
        viewHolder.soldPrice4 = row.findViewById(R.id.tv_nbprice_type4_to_sold);
        viewHolder.exchangeNbRef = row.findViewById(R.id.tv_nbref_to_exchange);
        viewHolder.exchangePrice1 = row.findViewById(R.id.tv_nbprice_type1_to_exchange);
        viewHolder.exchangePrice2 = row.findViewById(R.id.tv_nbprice_type2_to_exchange);
        viewHolder.exchangePrice3 = row.findViewById(R.id.tv_nbprice_type3_to_exchange);
        viewHolder.exchangePrice4 = row.findViewById(R.id.tv_nbprice_type4_to_exchange);
        // The five section containers are kept so that bindView can hide a whole section with one
        // visibility call when its mode is turned off.
        viewHolder.catalogLayout = row.findViewById(R.id.linearlayout_catalog);
        viewHolder.collectionLayout = row.findViewById(R.id.linearlayout_collection);
        viewHolder.toBuyLayout = row.findViewById(R.id.linearlayout_to_buy);
        viewHolder.soldLayout = row.findViewById(R.id.linearlayout_to_sold);
        viewHolder.exchangeLayout = row.findViewById(R.id.linearlayout_to_exchange);

        // The tag is the only link between newView and bindView. A row with another tag makes the
        // cast in bindView throw ClassCastException, and a row with no tag leads to a
        // NullPointerException.
        row.setTag(viewHolder);

        return row;
    }

    /**
     * Writes one summary into a row made by newView. On each call, every price line in a shown
     * section is set either VISIBLE with fresh text or GONE, so a reused row keeps no price text
     * from its previous item.
     */
    @Override
    public final void bindView(View row, Context context, final Object item, final int position) {
        // item must be a CatalogSummary; any other type throws ClassCastException here.
        CatalogSummary summary = (CatalogSummary) item;
        // This is the ViewHolder that newView attached to the row.
        ViewHolder holder = (ViewHolder) row.getTag();

        // Load the parameter names when editable parameter names are enabled
        if (Session.appContext.getString(R.string.has_edit_param_names).equals("yes"))
            Session.loadCatalogParamsByReference(summary.catalogReference);

        // The parameter load above runs before any view is written. It is skipped unless the flag
        // string is exactly yes, compared case-sensitively.
        holder.catalogName.setText(summary.label);

        // Catalog icon: custom image file if present, default drawable otherwise
        if (summary.iconFilename.length() > 0) {
            // The icon file name is looked up in the catalog icon folder under
            // Session.currentPictureFolder.
            String logoName = summary.iconFilename;
            // The folder path joins Session.currentPictureFolder and the icon folder name with a
            // literal slash, and File then adds the icon name. For example, a picture folder
            // /pics, an icon folder icons and a name a.png give /pics/icons/a.png.
            File dirPicto = new File(Session.currentPictureFolder + "/" + context.getString(R.string.folder_catalog_icons));
            File fileImage = new File(dirPicto, logoName);
            // A name that points to a missing file falls back to the same default drawable as an
            // empty name. An existing file is decoded with 80 by 80 passed as the requested size.
            if (fileImage.exists())
                holder.catalogImage.setImageBitmap(FileUtils.decodeSampledBitmap(80, 80, fileImage.getPath()));
            else holder.catalogImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.catalog));
        } else {
            // An empty icon file name means there is no custom icon. Both branches still set an
            // image, so a recycled row never keeps an old one.
            holder.catalogImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.catalog));
        }
        // A new DecimalFormat is built on every bind. It uses the default locale's grouping and
        // decimal symbols and rounds half-even. This pattern always prints two decimals: 12.5
        // becomes 12.50, and 1234.5 becomes 1,234.50 in an English locale.
        DecimalFormat smallAmountFormat = new DecimalFormat("###,###,##0.00");
        // This pattern drops the fraction with half-even rounding: 1234.5 becomes 1,234, and
        // 1235.5 becomes 1,236.
        DecimalFormat largeAmountFormat = new DecimalFormat("###,###");

        // MessageFormat puts objectCount into the resource pattern's argument placeholder and
        // formats it as a number in the default locale, so 1500 shows as 1,500 in an English
        // locale. Single quotes in the pattern act as quoting characters and are not printed as
        // written.
        String synthesisTitleNbRef = MessageFormat.format(context.getString(R.string.synthesis_title_nb_ref), summary.objectCount);
        // Only the catalog section is forced visible on every bind. Its four price lines are
        // hidden first and shown again only when they pass the checks below, so a slot that now
        // fails stays hidden.
        holder.catalogLayout.setVisibility(View.VISIBLE);
        holder.catalogNbRef.setText(synthesisTitleNbRef);
        holder.catalogPrice1.setVisibility(View.GONE);
        holder.catalogPrice2.setVisibility(View.GONE);
        holder.catalogPrice3.setVisibility(View.GONE);
        holder.catalogPrice4.setVisibility(View.GONE);
        // pricesText is shared by every line of every section. Each branch assigns it before it is
        // used, so no text from an earlier line can leak into a later one.
        String pricesText;
        // A price line needs a non-empty type name in Session and a positive amount. An empty name
        // turns that slot off everywhere. Session.priceNames and Session.priceUnits must
        // each have at least four entries. Slot n of the summary always pairs with name n and
        // symbol n.
        if (Session.priceNames[0].length() > 0 && summary.price1 > 0) {
            // The 100 threshold chooses the format: 99.5 prints as 99.50 and 100 prints as 100. A
            // value just under 100, such as 99.996, still takes the two-decimal format and rounds
            // to 100.00.
            if (summary.price1 < 100) {
                pricesText = "" + Session.priceNames[0] + " (" + smallAmountFormat.format(summary.price1) + " " + Session.priceUnits[0] + ")";
            } else {
                pricesText = "" + Session.priceNames[0] + " (" + largeAmountFormat.format(summary.price1) + " " + Session.priceUnits[0] + ")";
            }
            holder.catalogPrice1.setText(pricesText);
            holder.catalogPrice1.setVisibility(View.VISIBLE);
        }
        // Slot 2 uses the same name and amount test with index 1 and summary.price2. A zero or
        // negative amount leaves it hidden by the reset above.
        if (Session.priceNames[1].length() > 0 && summary.price2 > 0) {
            if (summary.price2 < 100) {
                pricesText = "" + Session.priceNames[1] + " (" + smallAmountFormat.format(summary.price2) + " " + Session.priceUnits[1] + ")";
            } else {
                pricesText = "" + Session.priceNames[1] + " (" + largeAmountFormat.format(summary.price2) + " " + Session.priceUnits[1] + ")";
            }
            holder.catalogPrice2.setText(pricesText);
            holder.catalogPrice2.setVisibility(View.VISIBLE);
        }
        // Slot 3 pairs index 2 of the Session arrays with summary.price3.
        if (Session.priceNames[2].length() > 0 && summary.price3 > 0) {
            if (summary.price3 < 100) {
                pricesText = "" + Session.priceNames[2] + " (" + smallAmountFormat.format(summary.price3) + " " + Session.priceUnits[2] + ")";
            } else {
                pricesText = "" + Session.priceNames[2] + " (" + largeAmountFormat.format(summary.price3) + " " + Session.priceUnits[2] + ")";
            }
            holder.catalogPrice3.setText(pricesText);
            holder.catalogPrice3.setVisibility(View.VISIBLE);
        }
        // Slot 4 pairs index 3 of the Session arrays with summary.price4.
        if (Session.priceNames[3].length() > 0 && summary.price4 > 0) {
            if (summary.price4 < 100) {
                pricesText = "" + Session.priceNames[3] + " (" + smallAmountFormat.format(summary.price4) + " " + Session.priceUnits[3] + ")";
            } else {
                pricesText= "" + Session.priceNames[3] + " (" + largeAmountFormat.format(summary.price4) + " " + Session.priceUnits[3] + ")";
            }
            holder.catalogPrice4.setText(pricesText);
            holder.catalogPrice4.setVisibility(View.VISIBLE);
        }

        // Is 'collection' mode used?
        if (context.getResources().getString(R.string.change_mode_choice_collection).length() == 0) {
            // When the collection mode string is empty, the whole block is hidden and
            // collectionStats is not read at all. The fields inside the block keep whatever they
            // held before.
            holder.collectionLayout.setVisibility(View.GONE);
        } else {
            // The title uses the collection's own objectCount, not the catalog total. Unlike
            // catalog lines, each collection line starts with that type's item count. For example,
            // count1 3, a type name Gold, price1 45 and unit USD give "3 Gold (45.00 USD)".
            synthesisTitleNbRef = MessageFormat.format(context.getString(R.string.synthesis_title_nb_ref), summary.collectionStats.objectCount);
            holder.collectionNbRef.setText(synthesisTitleNbRef);
            // This test checks the count, not the amount. A type with count 2 and price 0 still
            // shows as "2 Gold (0.00 USD)", while a positive price with count 0 stays hidden.
            if (Session.priceNames[0].length() > 0 && summary.collectionStats.count1 > 0) {
                if (summary.collectionStats.price1 < 100) {
                    pricesText = "" + summary.collectionStats.count1 + " " + Session.priceNames[0] + " (" + smallAmountFormat.format(summary.collectionStats.price1) + " " + Session.priceUnits[0] + ")";
                } else {
                    pricesText = "" + summary.collectionStats.count1 + " " + Session.priceNames[0] + " (" + largeAmountFormat.format(summary.collectionStats.price1) + " " + Session.priceUnits[0] + ")";
                }
                holder.collectionPrice1.setText(pricesText);
                holder.collectionPrice1.setVisibility(View.VISIBLE);
            } else
                holder.collectionPrice1.setVisibility(View.GONE);


            // Slot 2 of the collection reads count2 and price2 with index 1 of the name and unit
            // arrays. The else branch hides the line so a reused row drops any old text.
            if (Session.priceNames[1].length() > 0 && summary.collectionStats.count2 > 0) {
                if (summary.collectionStats.price2 < 100) {
                    pricesText = "" + summary.collectionStats.count2 + " " + Session.priceNames[1] + " (" + smallAmountFormat.format(summary.collectionStats.price2) + " " + Session.priceUnits[1] + ")";
                } else {
                    pricesText = "" + summary.collectionStats.count2 + " " + Session.priceNames[1] + " (" + largeAmountFormat.format(summary.collectionStats.price2) + " " + Session.priceUnits[1] + ")";
                }
                holder.collectionPrice2.setText(pricesText);
                holder.collectionPrice2.setVisibility(View.VISIBLE);
            } else
                holder.collectionPrice2.setVisibility(View.GONE);

            // Slot 3 of the collection follows the same count-based rule with index 2.
            if (Session.priceNames[2].length() > 0 && summary.collectionStats.count3 > 0) {
                if (summary.collectionStats.price3 < 100) {
                    pricesText = "" + summary.collectionStats.count3 + " " + Session.priceNames[2] + " (" + smallAmountFormat.format(summary.collectionStats.price3) + " " + Session.priceUnits[2] + ")";
                } else {
                    pricesText = "" + summary.collectionStats.count3 + " " + Session.priceNames[2] + " (" + largeAmountFormat.format(summary.collectionStats.price3) + " " + Session.priceUnits[2] + ")";
                }
                holder.collectionPrice3.setText(pricesText);
                holder.collectionPrice3.setVisibility(View.VISIBLE);
            } else
                holder.collectionPrice3.setVisibility(View.GONE);

            // Slot 4 of the collection follows the same count-based rule with index 3.
            if (Session.priceNames[3].length() > 0 && summary.collectionStats.count4 > 0){
                if (summary.collectionStats.price4 < 100) {
                    pricesText = "" + summary.collectionStats.count4 + " " + Session.priceNames[3] + " (" + smallAmountFormat.format(summary.collectionStats.price4) + " " + Session.priceUnits[3] + ")";
                } else {
                    pricesText = "" + summary.collectionStats.count4 + " " + Session.priceNames[3] + " (" + largeAmountFormat.format(summary.collectionStats.price4) + " " + Session.priceUnits[3] + ")";
                }
                holder.collectionPrice4.setText(pricesText);
                holder.collectionPrice4.setVisibility(View.VISIBLE);
            } else
                holder.collectionPrice4.setVisibility(View.GONE);

            // Any non-zero value is shown, negative ones included. It always uses the two-decimal
            // format whatever its size, so 1500 prints as 1,500.00.
            if (summary.collectionStats.buyingPrice != 0){
                // The buying price always uses the unit symbol of price slot 1, index 0, whichever
                // slots are named.
                pricesText = context.getString(R.string.items_bought_for) + " " + smallAmountFormat.format(summary.collectionStats.buyingPrice) + " " + Session.priceUnits[0];
                holder.collectionBuyingPrice.setText(pricesText);
                holder.collectionBuyingPrice.setVisibility(View.VISIBLE);
            } else
                holder.collectionBuyingPrice.setVisibility(View.GONE);
        }

        // The to-buy block follows the collection pattern. It is hidden as a whole when its mode
        // string is empty. Otherwise it shows a count title and four count-prefixed lines from
        // toBuyStats, with no buying-price line.
        if (context.getResources().getString(R.string.change_mode_choice_to_buy).length() == 0) {
            holder.toBuyLayout.setVisibility(View.GONE);
        } else {
            // The title count is toBuyStats.objectCount, which is separate from the per-type
            // counts used below.
            synthesisTitleNbRef = MessageFormat.format(context.getString(R.string.synthesis_title_nb_ref), summary.toBuyStats.objectCount);
            holder.toBuyNbRef.setText(synthesisTitleNbRef);
            // As in the collection block, a line is shown when its type name is non-empty and its
            // count is positive; the amount itself may be zero.
            if (Session.priceNames[0].length() > 0 && summary.toBuyStats.count1 > 0) {
                if (summary.toBuyStats.price1 < 100) {
                    pricesText = "" + summary.toBuyStats.count1 + " " + Session.priceNames[0] + " (" + smallAmountFormat.format(summary.toBuyStats.price1) + " " + Session.priceUnits[0] + ")";
                } else {
                    pricesText = "" + summary.toBuyStats.count1 + " " + Session.priceNames[0] + " (" + largeAmountFormat.format(summary.toBuyStats.price1) + " " + Session.priceUnits[0] + ")";
                }
                holder.toBuyPrice1.setText(pricesText);
                holder.toBuyPrice1.setVisibility(View.VISIBLE);
            } else
                holder.toBuyPrice1.setVisibility(View.GONE);
            if (Session.priceNames[1].length() > 0 && summary.toBuyStats.count2 > 0) {
                if (summary.toBuyStats.price2 < 100) {
                    pricesText = "" + summary.toBuyStats.count2 + " " + Session.priceNames[1] + " (" + smallAmountFormat.format(summary.toBuyStats.price2) + " " + Session.priceUnits[1] + ")";
                } else {
                    pricesText = "" + summary.toBuyStats.count2 + " " + Session.priceNames[1] + " (" + largeAmountFormat.format(summary.toBuyStats.price2) + " " + Session.priceUnits[1] + ")";
                }
                holder.toBuyPrice2.setText(pricesText);
                holder.toBuyPrice2.setVisibility(View.VISIBLE);
            } else
                holder.toBuyPrice2.setVisibility(View.GONE);
            if (Session.priceNames[2].length() > 0 && summary.toBuyStats.count3 > 0) {
                if (summary.toBuyStats.price3 < 100) {
                    pricesText = "" + summary.toBuyStats.count3 + " " + Session.priceNames[2] + " (" + smallAmountFormat.format(summary.toBuyStats.price3) + " " + Session.priceUnits[2] + ")";
                } else {
                    pricesText = "" + summary.toBuyStats.count3 + " " + Session.priceNames[2] + " (" + largeAmountFormat.format(summary.toBuyStats.price3) + " " + Session.priceUnits[2] + ")";
                }
                holder.toBuyPrice3.setText(pricesText);
                holder.toBuyPrice3.setVisibility(View.VISIBLE);
            } else
                holder.toBuyPrice3.setVisibility(View.GONE);
            if (Session.priceNames[3].length() > 0 && summary.toBuyStats.count4 > 0) {
                if (summary.toBuyStats.price4 < 100) {
                    pricesText = "" + summary.toBuyStats.count4 + " " + Session.priceNames[3] + " (" + smallAmountFormat.format(summary.toBuyStats.price4) + " " + Session.priceUnits[3] + ")";
                } else {
                    pricesText = "" + summary.toBuyStats.count4 + " " + Session.priceNames[3] + " (" + largeAmountFormat.format(summary.toBuyStats.price4) + " " + Session.priceUnits[3] + ")";
                }
                holder.toBuyPrice4.setText(pricesText);
                holder.toBuyPrice4.setVisibility(View.VISIBLE);
            } else
                holder.toBuyPrice4.setVisibility(View.GONE);
        }


        // The sold block reads toSoldStats and writes to the sold* views that newView looked up
        // from the to_sold ids. It uses the same visibility and format rules as the to-buy block.
        if (context.getResources().getString(R.string.change_mode_choice_to_sold).length() == 0) {
            holder.soldLayout.setVisibility(View.GONE);
        } else {
            // The title count comes from toSoldStats.objectCount.
            synthesisTitleNbRef = MessageFormat.format(context.getString(R.string.synthesis_title_nb_ref), summary.toSoldStats.objectCount);
            holder.soldNbRef.setText(synthesisTitleNbRef);
            if (Session.priceNames[0].length() > 0 && summary.toSoldStats.count1 > 0) {
                if (summary.toSoldStats.price1 < 100) {
                    pricesText = "" + summary.toSoldStats.count1 + " " + Session.priceNames[0] + " (" + smallAmountFormat.format(summary.toSoldStats.price1) + " " + Session.priceUnits[0] + ")";
                } else {
                    pricesText = "" + summary.toSoldStats.count1 + " " + Session.priceNames[0] + " (" +  largeAmountFormat.format(summary.toSoldStats.price1) + " " + Session.priceUnits[0] + ")";
                }
                holder.soldPrice1.setText(pricesText);
                holder.soldPrice1.setVisibility(View.VISIBLE);
            } else
                holder.soldPrice1.setVisibility(View.GONE);

            if (Session.priceNames[1].length() > 0 && summary.toSoldStats.count2 > 0) {
                if (summary.toSoldStats.price2 < 100) {
                    pricesText = "" + summary.toSoldStats.count2 + " " + Session.priceNames[1] + " (" + smallAmountFormat.format(summary.toSoldStats.price2) + " " + Session.priceUnits[1] + ")";
                } else {
                    pricesText = "" + summary.toSoldStats.count2 + " " + Session.priceNames[1] + " (" + largeAmountFormat.format(summary.toSoldStats.price2) + " " + Session.priceUnits[1] + ")";
                }
                holder.soldPrice2.setText(pricesText);
                holder.soldPrice2.setVisibility(View.VISIBLE);
            } else
                holder.soldPrice2.setVisibility(View.GONE);

            if (Session.priceNames[2].length() > 0 && summary.toSoldStats.count3 > 0) {
                if (summary.toSoldStats.price3 < 100) {
                    pricesText = "" + summary.toSoldStats.count3 + " " + Session.priceNames[2] + " (" + smallAmountFormat.format(summary.toSoldStats.price3) + " " + Session.priceUnits[2] + ")";
                } else {
                    pricesText = "" + summary.toSoldStats.count3 + " " + Session.priceNames[2] + " (" + largeAmountFormat.format(summary.toSoldStats.price3) + " " + Session.priceUnits[2] + ")";
                }
                holder.soldPrice3.setText(pricesText);
                holder.soldPrice3.setVisibility(View.VISIBLE);
            } else
                holder.soldPrice3.setVisibility(View.GONE);

            if (Session.priceNames[3].length() > 0 && summary.toSoldStats.count4 > 0) {
                if (summary.toSoldStats.price4 < 100) {
                    pricesText= "" + summary.toSoldStats.count4  + " " + Session.priceNames[3] + " (" + smallAmountFormat.format(summary.toSoldStats.price4) + " " + Session.priceUnits[3] + ")";
                } else {
                    pricesText = "" + summary.toSoldStats.count4 + " " + Session.priceNames[3] + " (" + largeAmountFormat.format(summary.toSoldStats.price4) + " " + Session.priceUnits[3] + ")";
                }
                holder.soldPrice4.setText(pricesText);
                holder.soldPrice4.setVisibility(View.VISIBLE);
            } else
                holder.soldPrice4.setVisibility(View.GONE);
        }

        // The exchange block reads toExchangeStats under the same rules: hidden whole on an empty
        // mode string, otherwise a title and up to four count-prefixed lines.
        if (context.getResources().getString(R.string.change_mode_choice_to_exchange).length() == 0) {
            holder.exchangeLayout.setVisibility(View.GONE);
        } else {
            // The title count comes from toExchangeStats.objectCount.
            synthesisTitleNbRef = MessageFormat.format(context.getString(R.string.synthesis_title_nb_ref), summary.toExchangeStats.objectCount);
            holder.exchangeNbRef.setText(synthesisTitleNbRef);
            if (Session.priceNames[0].length() > 0 && summary.toExchangeStats.count1 > 0) {
                if (summary.toExchangeStats.price1 < 100) {
                    pricesText = "" + summary.toExchangeStats.count1  + " " + Session.priceNames[0] + " (" + smallAmountFormat.format(summary.toExchangeStats.price1) + " " + Session.priceUnits[0] + ")";
                } else {
                    pricesText = "" + summary.toExchangeStats.count1 + " " + Session.priceNames[0] + " (" + largeAmountFormat.format(summary.toExchangeStats.price1) + " " + Session.priceUnits[0] + ")";
                }
                holder.exchangePrice1.setText(pricesText);
                holder.exchangePrice1.setVisibility(View.VISIBLE);
            } else
                holder.exchangePrice1.setVisibility(View.GONE);

            if (Session.priceNames[1].length() > 0 && summary.toExchangeStats.count2 > 0) {
                if (summary.toExchangeStats.price2 < 100) {
                    pricesText = "" + summary.toExchangeStats.count2 + " " + Session.priceNames[1] + " (" + smallAmountFormat.format(summary.toExchangeStats.price2) + " " + Session.priceUnits[1] + ")";
                } else {
                    pricesText = "" + summary.toExchangeStats.count2 + " " + Session.priceNames[1] + " (" + largeAmountFormat.format(summary.toExchangeStats.price2) + " " + Session.priceUnits[1] + ")";
                }
                holder.exchangePrice2.setText(pricesText);
                holder.exchangePrice2.setVisibility(View.VISIBLE);
            } else
                holder.exchangePrice2.setVisibility(View.GONE);

            if (Session.priceNames[2].length() > 0 && summary.toExchangeStats.count3 > 0) {
                if (summary.toExchangeStats.price3 < 100) {
                    pricesText = "" + summary.toExchangeStats.count3 + " " + Session.priceNames[2] + " (" + smallAmountFormat.format(summary.toExchangeStats.price3) + " " + Session.priceUnits[2] + ")";
                } else {
                    pricesText = "" + summary.toExchangeStats.count3 + " " +  Session.priceNames[2] + " (" + largeAmountFormat.format(summary.toExchangeStats.price3) + " " + Session.priceUnits[2] + ")";
                }
                holder.exchangePrice3.setText(pricesText);
                holder.exchangePrice3.setVisibility(View.VISIBLE);
            } else
                holder.exchangePrice3.setVisibility(View.GONE);

            if (Session.priceNames[3].length() > 0 && summary.toExchangeStats.count4 > 0) {
                if (summary.toExchangeStats.price4 < 100) {
                    pricesText= "" + summary.toExchangeStats.count4  + " " + Session.priceNames[3] + " (" + smallAmountFormat.format(summary.toExchangeStats.price4) + " " + Session.priceUnits[3] + ")";
                } else {
                    pricesText = "" + summary.toExchangeStats.count4 + " " + Session.priceNames[3] + " (" + largeAmountFormat.format(summary.toExchangeStats.price4) + " " + Session.priceUnits[3] + ")";
                }
                holder.exchangePrice4.setText(pricesText);
                holder.exchangePrice4.setVisibility(View.VISIBLE);
            } else
                holder.exchangePrice4.setVisibility(View.GONE);
        }

    }

    /**
     * Holds direct references to one row's child views. newView fills the fields once, and
     * bindView reads them on every bind of that row.
     */
    public static final class ViewHolder {
        /**
         * This image view is set on every bind, either to a decoded file or to the default
         * drawable.
         */
        public ImageView catalogImage;
        public TextView catalogName;
        public TextView catalogNbRef;
        public TextView catalogPrice1;
        public TextView catalogPrice2;
        public TextView catalogPrice3;
        public TextView catalogPrice4;
        /**
         * In each section, price fields 1 to 4 match Session.priceNames and Session.priceUnits
         * indices 0 to 3. The layout field is the container that bindView hides when the section's
         * mode is off.
         */
        public LinearLayout catalogLayout;
        public TextView collectionNbRef;
        public TextView collectionPrice1;
        public TextView collectionPrice2;
        public TextView collectionPrice3;
        public TextView collectionPrice4;
        /**
         * Only the collection section has a buying-price line.
         */
        public TextView collectionBuyingPrice;
        public LinearLayout collectionLayout;
        public TextView toBuyNbRef;
        public TextView toBuyPrice1;
        public TextView toBuyPrice2;
        public TextView toBuyPrice3;
        public TextView toBuyPrice4;
        public LinearLayout toBuyLayout;
        public TextView soldNbRef;
        public TextView soldPrice1;
        public TextView soldPrice2;
        public TextView soldPrice3;
        public TextView soldPrice4;
        public LinearLayout soldLayout;
        public TextView exchangeNbRef;
        public TextView exchangePrice1;
        public TextView exchangePrice2;
        public TextView exchangePrice3;
        public TextView exchangePrice4;
        public LinearLayout exchangeLayout;
    }

    /**
     * Gives the context and summary_list_row to the base class; newView looks up its view ids in
     * the row it gets back.
     */
    public SummaryListAdapter(Context context) {
        super(context, R.layout.summary_list_row);
    }
}
