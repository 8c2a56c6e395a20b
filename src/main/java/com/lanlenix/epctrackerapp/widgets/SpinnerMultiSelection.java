package com.lanlenix.epctrackerapp.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.lanlenix.epctrackerapp.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Spinner that opens a multi-choice dialog instead of a dropdown. Item 0 acts as "all", and the
 * closed spinner shows one text entry built from the selection.
 */
public class SpinnerMultiSelection extends Spinner implements
		DialogInterface.OnMultiChoiceClickListener {

	/**
	 * Set when a dialog opens and cleared only by its two buttons. Back or outside-touch dismissal
	 * leaves it true, so isShowDialog also asks the dialog.
	 */
	boolean isShow;
	
	/**
	 * Datos que se van a mostrar en el Spinner multiselección.
	 */
	NameValuePair[] _itemsNameValuePair = null;

	/**
	 * Elementos seleccionados en este spinner multi-selección. Mientras el
	 * diálogo está abierto se trabaja sobre una copia ("tempSelection"), que
	 * solo se copia aquí al pulsar el botón positivo.
	 */
	boolean[] mSelection = null;
	/**
	 * Working copy edited while the dialog is open. mSelection takes it only on the positive
	 * button, so cancelling keeps the committed selection.
	 */
	boolean[] tempSelection;
	AlertDialog dialog;

	/**
	 * Holds a single summary string after every update and is the only adapter this spinner ever
	 * has.
	 */
	ArrayAdapter<String> simple_adapter;

	/**
	 * Constructor para crear un Spinner MultiSelection en Código
	 * 
	 * @param context
	 */
	public SpinnerMultiSelection(Context context) {
		super(context);
		simple_adapter = new ArrayAdapter<String>(context,
				R.layout.search_activity_custom_spinner_arrow_right);
		// Goes to the superclass because this class's own setAdapter always throws.
		super.setAdapter(simple_adapter);
		simple_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * Constructor para crear un Spinner Mulitselección desde el XML
	 * 
	 * @param context
	 * @param attrs
	 */
	public SpinnerMultiSelection(Context context, AttributeSet attrs) {
		super(context, attrs);
		simple_adapter = new ArrayAdapter<String>(context,
				R.layout.search_activity_custom_spinner_arrow_right);
		super.setAdapter(simple_adapter);
		simple_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	public boolean isShowDialog() {
		if (isShow && dialog != null && dialog.isShowing()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the list position. Positions outside the array throw instead of being ignored.
		if (tempSelection != null && which < tempSelection.length) {
			tempSelection[which] = isChecked;
			//Si se eligio todos los items..
			if(tempSelection[0])
			{	
				// While item 0 is checked every item is forced on, including the one just toggled.
				// With "all" on, unchecking item 2 refills it to true and re-checks it in the
				// list.
				Arrays.fill(tempSelection, tempSelection[0]);
				//Se marcan también todos los elementos de la lista del diálogo.
				AlertDialog currentDialog = (AlertDialog) dialog;
				// The dialog argument is the AlertDialog built here, so the cast holds.
				ListView ls = currentDialog.getListView();
				for(int i=0, size = ls.getCount(); i< size; ++i)
					ls.setItemChecked(i, true);
			}
			else if(which == 0 && isChecked == false)
			{
				//Se desclickeo el item "Todos"..
				Arrays.fill(tempSelection, false);
				
				// Unchecking item 0 clears every item, so turning "all" off leaves nothing
				// selected.
				AlertDialog currentDialog = (AlertDialog) dialog;
				ListView ls = currentDialog.getListView();
				for (int i = 0, size = ls.getCount(); i < size; ++i)
					ls.setItemChecked(i, false);
			}
		} else {
			throw new IllegalArgumentException(
					"El item seleccionado está fuera del rango.");
		}
	}

	// Este método se muestra cuando se toca el spinner para despegarlo.
	@Override
	public boolean performClick() {
		
		// Notar que usamos una copia en "tempSelection" en vez de la variable
		// "mSelection"
		tempSelection = mSelection != null ? mSelection.clone() : null;

		// With tempSelection null, as before any setItems, the list starts with every item
		// unchecked.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMultiChoiceItems(getTitles(), tempSelection, this);

		builder.setPositiveButton(getContext().getString(R.string.aceptar),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Aqui equiparamos los elementos seleccionados con el
						// temporal y creamos un string solo si se toco el botón "OK".
						mSelection = tempSelection;
						
						// Actualizamos el adaptador para mostrar correctamente.
						simple_adapter.clear();
						// The summary replaces the single adapter entry. It is item 0's name while
						// "all" is on.
						simple_adapter.add(buildSelectedItemString());
						dialog.dismiss();
						isShow = false;
					}
					
				});

		builder.setNegativeButton(getContext().getString(R.string.cancelar),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// En este caso, la variable temporal puede ser destruida.
						dialog.cancel();
						isShow = false;
					}
				});

		builder.setTitle(getContext().getString(R.string.search_activity_txtEstado));

		// Cancels an earlier dialog so repeated taps leave only one open, referenced by the field.
		if(dialog != null) {
			dialog.cancel();
		}
		dialog = builder.show();
		isShow = true;
		// Returning true marks the click handled, so the default dropdown never appears.
		return true;
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		// Closes an open dialog before state is saved so it does not stay up across a
		// configuration change. Unconfirmed toggles are discarded.
		if(isShow && dialog != null) {
			dialog.cancel();
		}
		return super.onSaveInstanceState();
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// Always throws. The adapter is fixed in the constructors and carries only the summary
		// text.
		throw new RuntimeException(
				"setAdapter no es soportado por nuestra clase MultiSelectSpinner.");
	}

	/**
	 * Metodo para establecer los datos del spinner a mostrar.
	 * @param items - this is the array with the items to show
	 */
	public void setItems(NameValuePair[] items) {
		// Null becomes an empty array, so the length checks and loops below handle zero items.
		items = items != null ? items : new NameValuePair[0];
		_itemsNameValuePair = items;
		// A fresh list starts fully selected, i.e. "all". The spinner shows item 0's name.
		mSelection = new boolean[_itemsNameValuePair.length];
		simple_adapter.clear();
		if (_itemsNameValuePair.length > 0)
			simple_adapter.add(_itemsNameValuePair[0].getName());
		Arrays.fill(mSelection, true);
		if (items.length > 0)
			mSelection[0] = true;	// select all first item since android cant
		// do it on its own
	}

	/**
	 * Este es el método que se usa para establecer un ArrayList de objetos de Clase NameValuePair 
	 * en los Nombres / Valor correspondiente.
	 * 
	 * @param items - this is the list with the items to show
	 */
	public void setItems(List<NameValuePair> items) {
		items = items != null ? items : new LinkedList<NameValuePair>();
		// Copies into a new array, so later changes to the list do not change the items shown.
		_itemsNameValuePair = items.toArray(new NameValuePair[items.size()]);
		mSelection = new boolean[_itemsNameValuePair.length];
		//Seleccionamos todos los elementos por defecto;
		Arrays.fill(mSelection, true);
		if (items.size() > 0)
			mSelection[0] = true;	// select all first item since android cant
		
		simple_adapter.clear();
		if (_itemsNameValuePair.length > 0)
			simple_adapter.add(_itemsNameValuePair[0].getName());
	}

	/**
	 * Establece la selección del Spinner-MultiSelection.
	 * @param selection
	 */
	public void setSelection(String[] selection) {
		selection = selection != null ? selection : new String[0];
		// Only sets matches to true. Earlier selections stay, and the displayed summary is not
		// rebuilt.
		for (String sel : selection) {
			for (int j = 0; j < _itemsNameValuePair.length; ++j) {
				if (_itemsNameValuePair[j].getName().equals(sel)) {
					mSelection[j] = true;
				}
			}
		}
	}

	/**
	 * Establece la selección del Spinner-MultiSelection.
	 * @param selection
	 */
	public void setSelection(List<String> selection) {
		selection = selection != null ? selection : new LinkedList<String>();
		//Desseleccionamos todos los elementos por defecto;
		for (int i = 0; i < mSelection.length; ++i) {
			mSelection[i] = false;
		}
		
		for (String sel : selection) {
			for (int j = 0; j < _itemsNameValuePair.length; ++j) {
				if (_itemsNameValuePair[j].getName().equals(sel)) {
					mSelection[j] = true;
				}
			}
		}
		// Actualizamos el adaptador para mostrar correctamente...
		simple_adapter.clear();
		simple_adapter.add(buildSelectedItemString());
	}

	@Override
	public void setSelection(int index) {
		// Desseleccionamos todos los elementos
		for (int i = 0; i < mSelection.length; ++i) {
			mSelection[i] = false;
		}
		// Items are cleared before the range check, so a bad index throws with everything already
		// deselected.
		if (index >= 0 && index < mSelection.length) {
			mSelection[index] = true;
		} else {
			throw new IllegalArgumentException("Index " + index
					+ " está fuera de rango.");
		}
		// Actualizamos el adaptador para mostrar correctamente...
		simple_adapter.clear();
		simple_adapter.add(buildSelectedItemString());

	}

	/**
	 * Método para establecer la seleccion de la lista.
	 * @param selectedIndicies
	 *            List of which positions in the array to select, and show as
	 *            selected
	 */
	public void setSelection(int[] selectedIndicies) {
		selectedIndicies = selectedIndicies != null ? selectedIndicies : new int[0];
		//Primero se desseleccionan todos los elementos..
		for (int i = 0; i < mSelection.length; ++i) {
			mSelection[i] = false;
		}
		for (int index : selectedIndicies) {
			// Indices before a bad one are already applied when it throws. With 5 items, {1, 9}
			// leaves item 1 set and then throws.
			if (index >= 0 && index < mSelection.length) {
				mSelection[index] = true;
			} else {
				throw new IllegalArgumentException("Index " + index
						+ " is out of bounds.");
			}
		}
		// An empty or null array means "all", not "none". With 4 items, new int[0] selects all
		// four.
		if (selectedIndicies.length == 0 && mSelection.length > 0) {
			//Seleccionamos todos los elementos por defecto;
			for (int i = 0; i < mSelection.length; ++i) {
				mSelection[i] = true;
			}
		}
		// Update the adapter for it to show correctly...
		simple_adapter.clear();
		simple_adapter.add(buildSelectedItemString());
	}

	/**
	 * @return Una lista con los valores seleccionados por el usuario en formato {@code NameValuePair}, sin contar el elemento "Todos" (index 0).
	 */
	public List<NameValuePair> getSelectedName() {
		List<NameValuePair> list = new LinkedList<NameValuePair>();
		// Starts at 1, so item 0 is never returned and its flag does not filter the others.
		for (int i = 1; i < _itemsNameValuePair.length; ++i) {
			if (mSelection[i]) {
				list.add(_itemsNameValuePair[i]);
			}
		}
		return list;
	}
	
	/**
	 * @return Devuelve los index de los elementos seleccionados, o null si está seleccionado "Todos".
	 */
	public int[] getSelectedIndicies() {
		// null means "all", and an empty array means nothing picked. Needs at least one item,
		// since reading index 0 of an empty array throws.
		if (mSelection[0]) {
			return null;
		}
		List<Integer> selection = new LinkedList<Integer>();
		for (int i = 1; i < _itemsNameValuePair.length; ++i) {
			if (mSelection[i]) {
				selection.add(Integer.valueOf(i));
			}
		}
		int[] arraySelection = new int[selection.size()];
		for (int i = 0; i < arraySelection.length; ++i) {
			arraySelection[i] = selection.get(i).intValue();
		}
		return arraySelection;
	}

	/**
	 * @return Una lista con los Valores seleccionados por el usuario en el orden de la elección. En caso se elijo "todos" o 
	 * no se selecciono ninguna, se devuelve una lista vacia.
	 */
	public List<String> getSelectedValues() {
		List<String> list = new LinkedList<String>();
		//Si está marcado "Todos" (index 0) se devuelve una lista vacía.
		if(!mSelection[0]) {
			for (int i = 1; i < _itemsNameValuePair.length; ++i) {
				if (mSelection[i]) {
					list.add(_itemsNameValuePair[i].getValue());
				}
			}
		}
		return list;
	}
	
	private String[] getTitles() {
		String[] titleArray = new String[_itemsNameValuePair.length];
		for (int i = 0; i < _itemsNameValuePair.length; ++i) {
			titleArray[i] = _itemsNameValuePair[i].getName();
		}
		return titleArray;
	}

	private String buildSelectedItemString() {
		if (mSelection == null)
			return "";

		if (mSelection[0]) {
			return _itemsNameValuePair[0].getName();
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i < _itemsNameValuePair.length; ++i) {
				if (mSelection[i]) {
					sb.append(_itemsNameValuePair[i].getName());
					sb.append(", ");
				}
			}
			// Longer than 2 means at least one name plus its ", " was appended. The last two
			// characters are that separator.
			if (sb.length() > 2) {
				sb.delete(sb.length() - 2, sb.length());
			} else {
				sb.append(_itemsNameValuePair[0].getName());
			}
			return sb.toString();
		}
	}

	/**
	 * @param context - Es el activity / o el contexto en donde se llama a este dialogo. 
	 */
	public void showDialog(Context context) {
		// Reuses whatever tempSelection holds, cloning mSelection only when it is null. After a
		// confirm both fields share one array, so edits here change mSelection directly. The
		// dialog is not stored, so isShowDialog does not track it.
		if (tempSelection == null)
			tempSelection = mSelection != null ? mSelection.clone() : null;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMultiChoiceItems(getTitles(), tempSelection, this);

		builder.setPositiveButton(context.getString(R.string.aceptar),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Fue marcado el botton positivo, les 
						// equiparamos ambos valores temporales y maestros
						mSelection = tempSelection;
						// Actualizamos el adaptador para...
						simple_adapter.clear();
						simple_adapter.add(buildSelectedItemString());
						dialog.dismiss();
						isShow = false;
					}
				});

		builder.setNegativeButton(context.getString(R.string.cancelar),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// En este caso, la variable temporal puede ser destruida.
						dialog.cancel();
						isShow = false;
					}
				});

		builder.setTitle(context.getString(R.string.search_activity_txtEstado));
		builder.show();
		isShow = true;
	}
	
	public int[] getTempSelectedIndicies() {
		// Reports the unconfirmed choices in the dialog. Returns null when there is no working
		// copy or item 0 is checked.
		if(tempSelection == null )
			return null;
		if (tempSelection[0]) {
			return null;
		}
		List<Integer> selection = new LinkedList<Integer>();
		for (int i = 1; i < _itemsNameValuePair.length; ++i) {
			if (tempSelection[i]) {
				selection.add(Integer.valueOf(i));
			}
		}
		int[] arraySelection = new int[selection.size()];
		for (int i = 0; i < arraySelection.length; ++i) {
			arraySelection[i] = selection.get(i).intValue();
		}
		return arraySelection;
	}
}
