package com.lanlenix.epctrackerapp.utils;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Static helpers that convert between epoch-millisecond strings, Date objects and the display
 * patterns kept in string resources. Each call builds its own SimpleDateFormat, so no formatter
 * instance is shared between calls or threads.
 */
public final class DateFormat {
	private static final String TAG = "utils.DateFormat";
	
	/**
	 * Obtiene la fecha en formato correcto para ser impreso en pantalla
	 * @param context
	 * @param date El instante de tiempo en milisegundos
	 * @param mostrarHoras Indicar si se desea mostrar la hora
	 * @return La fecha ya formateada en formato de cadena.
	 */
	public static String getStringDate (Context context, String date, boolean mostrarHoras) {
		if (date == null) {
			return "";
		}
		try {
			Long dateMiliseconds = Long.valueOf(Long.parseLong(date));
			Date dateObject = new Date(dateMiliseconds); 
			Locale locale = Locale.getDefault();
			// The local hour picks the pattern. An instant at hour 00 is printed without time even
			// when mostrarHoras is true: 09:30 shows the hour, 00:45 does not. Minutes are not
			// considered.
			String horas = new SimpleDateFormat("HH", locale).format(dateObject);
			
			String patern = context.getString((Integer.parseInt(horas) > 0 && mostrarHoras) ? 
					R.string.print_date_format : R.string.print_date_format_no_hours);
			
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(patern, Locale.getDefault());
			return simpleDateFormat.format(dateObject);
		}
		catch (NumberFormatException e) {
			Log.e(TAG, "No se reconoce el n\ufffdmero: " + date);
		} catch (NullPointerException e) {
			Log.e(TAG, "El patern es Nulo: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "El patern NO es v\ufffdlido: " + e.getMessage());
		}
		// A malformed number or a bad pattern gives "?", while null input gives "", so callers can
		// tell missing apart from unreadable.
		return "?";
	}
	
	/**
	 * Obtiene la fecha en formato correcto para ser impreso en pantalla
	 * @param context
	 * @param date La fecha en objeto Date
	 * @return La fecha ya formateada en formato de cadena.
	 */
	public static String getStringDate (Context context, Date date) {
		if (date == null) {
			return "";
		}
		
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(context.getString(R.string.print_date_format), 
					Locale.getDefault());
			return simpleDateFormat.format(date);
		} catch (NullPointerException e) {
			Log.e(TAG, "El patern es Nulo: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "El patern NO es v\ufffdlido: " + e.getMessage());
		}
		return "\ufffd?";
	}
	
	/**
	 * Retorna el instante de tiempo actual. En formato Long y representado en milisegundos
	 * @return
	 */
	public static String getNow () {
		Date now = new Date();
		return Long.toString(now.getTime());
	}
	
	/**
	 * Null input means the current instant, not an empty string.
	 */
	public static String getMilisegundos (Date date) {
		if (date == null) {
			return getNow();
		} else {
			return Long.toString(date.getTime());
		}
	}
	
	/**
	 * Retorna la cantidad de días desde beginDateUTC hasta endDateUTC. Las fechas deben estar en milisegundos UTC
	 * @param endDateUTC Fecha final en milisegundos UTC
	 * @param beginDateUTC Fecha inicial en milisegundos UTC
	 * @return days Nunmero de días transcurrido entre las fechas
	 */
	public static int restarDias (String endDateUTC, String beginDateUTC) {
		GregorianCalendar end = new GregorianCalendar();
		GregorianCalendar begin = new GregorianCalendar();
		
		try {
			begin.setTimeInMillis(Long.parseLong(beginDateUTC));
		} catch (NumberFormatException e) {
			Log.e(TAG, "Error beginDateUTC: " + e.getMessage());
		}
		try {
			end.setTimeInMillis(Long.parseLong(endDateUTC));
		} catch (NumberFormatException e) {
			Log.e(TAG, "Error beginDateUTC: " + e.getMessage());
		}
		
		int days = 0;
		// Same year: 1 Mar (day 60) minus 10 Jan (day 10) gives 50.
		if (begin.get(GregorianCalendar.YEAR) == end.get(GregorianCalendar.YEAR)) {
			days = end.get(GregorianCalendar.DAY_OF_YEAR) - begin.get(GregorianCalendar.DAY_OF_YEAR);
		} else {
			int days_in_year = 0;
			int beginYear = begin.get(GregorianCalendar.YEAR);
			int endYear = end.get(GregorianCalendar.YEAR);
			for (int y = Math.min(beginYear, endYear); y < Math.max(beginYear, endYear); y++) {
				days_in_year += begin.isLeapYear(y) ? 366 : 365;
			}
			if (endYear < beginYear) {
				days_in_year = -days_in_year;
			}
			
			// Across years: begin 31 Dec 2023 (day 365), end 1 Jan 2024 (day 1) gives 1*365 + 1 -
			// 365 = 1.
			days = days_in_year
					+ end.get(GregorianCalendar.DAY_OF_YEAR) - begin.get(GregorianCalendar.DAY_OF_YEAR);
		}
				
		return days;
	}
	
	/**
	 * Retorna la cantidad de días desde ahora hasta beanDateUTC. La fecha debe estar en milisegundos UTC
	 * @param beanDateUTC Formato milisegundos UTC
	 * @return days Nunmero de días transcurrido entre las fechas
	 */
	public static int restarDias (String beanDateUTC) {
		// The argument is the end and now is the begin, so a future date gives a positive count.
		return restarDias(beanDateUTC, getNow());
	}
	
	
	/**
	 * Null input returns the current instant. A text that does not match the pattern throws
	 * ParseException to the caller. A missing or invalid pattern is only logged, and the current
	 * instant is returned.
	 */
	public static Date getDateNoHours(Context context, String date) throws ParseException {
		if (date == null) {
			return new Date();
		}
		
		Date dateObject = new Date();
		
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(context.getString(R.string.print_date_format_no_hours), Locale.getDefault());
			dateObject = simpleDateFormat.parse(date);
		} catch (NullPointerException e) {
			Log.e(TAG, "El patern es Nulo: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "El patern NO es v\ufffdlido: " + e.getMessage());
		}
		
		return dateObject;
	}
	
	public static String getStringDateNoHours (Context context, Date date) {
		if (date == null) {
			return "";
		}
		
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(context.getString(R.string.print_date_format_no_hours), Locale.getDefault());
			return simpleDateFormat.format(date);
		} catch (NullPointerException e) {
			Log.e(TAG, "El patern es Nulo: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "El patern NO es v\ufffdlido: " + e.getMessage());
		}
		return "\ufffd?";
	}

	/**
	 * Obtiene un objeto Date a partir de un string parseandola segun el patron
	 * que se encuentre en strings.xml
	 * @param context
	 * @param date Tipo String que representa correctamente el tipo de dato Date
	 * @return La fecha en objeto Date
	 */
	public static Date getDate(Context context, String date) {
		if (date == null) {
			return new Date();
		}
		Date dateObject = new Date();
		
		try {
			// Parsing uses Locale.ITALY whatever the device locale is, while formatting uses the
			// default locale. Locale-dependent fields in the text must therefore match ITALY.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(context.getString(R.string.print_date_format), Locale.ITALY);
			dateObject = simpleDateFormat.parse(date);
		} catch (NullPointerException e) {
			Log.e(TAG, "El patern es Nulo: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "El patern NO es v\ufffdlido: " + e.getMessage());
		} catch (ParseException e) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(context.getString(R.string.print_date_format_no_hours), Locale.ITALY);
			try {
				dateObject = simpleDateFormat.parse(date);
			} catch (ParseException e1) {
				Log.e("ATENCION!!!!", "El parseo provoco error, se usar\ufffd fecha de hoy: " + e.getMessage());
			}
		}
		return dateObject;
	}
}
