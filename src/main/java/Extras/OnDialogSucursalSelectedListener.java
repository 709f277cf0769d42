/*
 * Callbacks for choosing a branch by index, or pressing map.
 */
package Extras;

public interface OnDialogSucursalSelectedListener {
    void onSucursalSelected(int indiceSucursal);
    void onButtonMapSelected();
}
