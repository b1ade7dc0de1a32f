/*
 * Turns a list of MenuTile entries into grid cells with an icon and a label, and routes a tapped
 * tile to a screen or external target chosen by its directLink string. Each label starts as the
 * tile's plain label and is replaced by an entry from a translations map, loaded once when the
 * adapter is built, when the tile's key has one. A tap goes through onItemClick, which calls
 * openItem and then disables every child of the grid. Routing reads shared AppState (sidMode,
 * userProfile, config), so that state must be filled in before the menu is shown.
 */
package app.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.psapp_pbenicassim.R;
import com.alralia.activity.AccesosActivity;
import com.alralia.activity.ActividadesColectivasActivity;
import com.alralia.activity.ActividadesLibresV2;
import com.alralia.activity.BonosActivity;
import com.alralia.activity.CreditoActivity;
import com.alralia.activity.MiCuentaActivity;
import com.alralia.activity.PagosActivity;
import com.alralia.activity.QR.QRCodeEntradas;
import com.alralia.activity.ReservasActivity;
import com.alralia.activity.WebViewActivity;

import app.booking.MenuTile;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import app.config.AppState;
import app.config.ImageUtils;

public class MenuAdapter extends BaseAdapter {
    private final Context context;

    static class MenuViewHolder {
        TextView labelView;
        ImageView icon;
    }

    public LayoutInflater inflater;
    private final List<MenuTile> menuItems;

    HashMap<String, String> translations = null;

    public MenuAdapter(Context context, List<MenuTile> menuItems) {
        this.context = context;
        this.menuItems = menuItems;
        // The context is cast to Activity, so passing any other Context throws ClassCastException
        // here.
        this.inflater = ( (Activity)context ).getLayoutInflater();

        if(this.translations == null) {
            this.translations = ImageUtils.loadTranslations(0, this.context);
        }
    }

    /**
     * Opens the tile first, then disables every child currently attached to the grid so no tile
     * reacts to further taps; nothing in this class enables them again.
     */
    private void onItemClick(MenuTile item, ViewGroup group, View view) {
        openItem(item);

        for(int i=0;i<group.getChildCount();i++) {
            group.getChildAt(i).setEnabled(false);
        }
    }

    /**
     * Each known directLink value builds an Intent that is started at the end, and any other
     * value, including "link", falls to the web-view branch. The external-package case starts its
     * activity itself and leaves i null, so the final start is skipped.
     */
    public void openItem(MenuTile item) {
        Intent i = null;

        switch(item.directLink) {
            case "miCuenta":
                i = new Intent(context, MiCuentaActivity.class);
                break;
            case "reservas":
                i = new Intent(context, ReservasActivity.class);

                // With sidMode on, the bookings tile opens ActividadesLibresV2 instead of
                // ReservasActivity.
                if(AppState.sidMode) {
                    i = new Intent(context, ActividadesLibresV2.class);
                }

                break;
            case "pagosPendientes":
                i = new Intent(context, PagosActivity.class);
                break;
            case "bonos":
                i = new Intent(context, BonosActivity.class);
                break;
            case "credito":
                i = new Intent(context, CreditoActivity.class);
                break;
            case "neofit":
                // The URL is built from the client type id and the person id, so userProfile must be set
                // before this tile is tapped.
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://neofit.info/inicio/login_externo/" + AppState.userProfile.getCustomerType().getId() + "/" + AppState.userProfile.getPersonId()));
                break;
            case "aplifit":
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.aplifitplay.com/es"));
                break;
            case "mywellness":
                PackageManager pm = context.getPackageManager();
                // getLaunchIntentForPackage returns null when that package is not installed, which
                // selects the install path below.
                Intent app = pm.getLaunchIntentForPackage("com.technogym.viding");
                if(app != null) {
                    context.startActivity(app);
                } else {
                    // alert message about missing app
                    Toast.makeText(context, R.string.appnoisntalada, Toast.LENGTH_SHORT).show();
                    try {
                        // The market: URI is tried first; if no installed app handles it,
                        // ActivityNotFoundException switches to the matching https store page.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.technogym.viding")));
                    } catch (ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.technogym.viding")));
                    }
                }
                break;
            case "link":
            default:
                // Devices older than Lollipop get a long warning toast, but the web view is still
                // opened.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Toast.makeText(context, R.string.mensaje_movil_viejo, Toast.LENGTH_LONG).show();
                }

                i = new Intent(context, WebViewActivity.class);
                // The web view receives the tile type as tipoRedireccion and the directLink itself
                // as ir.
                i.putExtra("tipoRedireccion", item.type);
                i.putExtra("ir", item.directLink);
                break;
            case "accesso":
                i = new Intent(context, AccesosActivity.class);
                break;
            case "clasesColectivas":
                i = new Intent(context, ActividadesColectivasActivity.class);
                break;
            case "codigoQR":
                i = new Intent(context, QRCodeEntradas.class);
                break;
        }

        if(i != null){
            context.startActivity(i);
        }
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        MenuViewHolder holder;

        // Recycled cells keep their MenuViewHolder in the view tag, so the view lookups and the
        // white label color happen only when a cell is first inflated.
        if(view == null) {
            view = inflater.inflate(R.layout.adapter_menu_center, viewGroup, false);
            holder = new MenuViewHolder();
            holder.labelView = view.findViewById(R.id.nombre);
            holder.icon = view.findViewById(R.id.imagen);

            holder.labelView.setTextColor(Color.WHITE);

            view.setTag(holder);
        } else {
            holder = (MenuViewHolder)view.getTag();
        }

        final MenuTile item = this.menuItems.get(position);

        holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Tiles of type 4, 5 or 6 take their icon from the last two characters of iconName parsed
        // as an integer, unless the configured client id is 9900. For example "menu_12" gives
        // suffix "12" and drawable 12. A name shorter than two characters throws
        // StringIndexOutOfBoundsException, and a non-numeric suffix throws NumberFormatException.
        if((item.type == 4 || item.type == 5 || item.type == 6) && AppState.config.getClientId() != 9900) {
            String iconName = item.iconName;
            String suffix = iconName.substring(iconName.length() - 2);
            holder.icon.setImageDrawable( ImageUtils.loadDrawableById(Integer.parseInt(suffix), context.getResources(), this.context) );
        } else {
            // The fixed tiles have no icon name, only a bundled drawable.
            Drawable d = item.iconName == null ? viewGroup.getResources().getDrawable(item.imageResId) : ImageUtils.loadDrawableByName(item.iconName, viewGroup.getResources(), this.context);
            d.setBounds(0,0,200,200);
            holder.icon.setImageDrawable(d);
        }



        // Si tenemos traducción para esta cadena, la pinto. En otro caso, mantengo el texto plano de la etiqueta
        holder.labelView.setText(item.label);

        // Any exception while translating is swallowed, leaving the plain label set above.
        try {
            if(this.translations != null && item.translationKey != null) {
                if(this.translations.get(item.translationKey) != null) {
                    String textoTraducido = this.translations.get(item.translationKey);
                    // Each char becomes one ISO-8859-1 byte and the bytes are decoded with the
                    // platform default charset. With a UTF-8 default, the two-char text "Ã±"
                    // becomes "ñ", so UTF-8 text that was read as Latin-1 displays correctly.
                    textoTraducido = new String(textoTraducido.getBytes(StandardCharsets.ISO_8859_1));
                    holder.labelView.setText(textoTraducido);
                }
            }
        } catch (Exception ignore) {}

        // The listener is set on every bind so that a recycled cell opens the tile now at this
        // position, not the one it showed before.
        view.setOnClickListener(view1 -> onItemClick(item, viewGroup, view1));

        return view;
    }

    @Override
    public int getCount() {
        return this.menuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return this.menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
