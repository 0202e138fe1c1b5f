/*
 * Holds a UTC instant as whole seconds since 1970 in an int, converts it to and from the compact
 * yyyyMMddHHmmss stamp and a readable form, and orders, subtracts and shifts instants with plain
 * integer arithmetic. Every conversion uses ZoneOffset.UTC, so the same instant gives the same
 * stamp on any host.
 */
package Experience.Data;

import Experience.Lib.Exceptions.ExpException;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Istante UTC in secondi interi dal 1970.
 */
public class ExpDate implements Comparable<ExpDate>
{
	/**
	 * Fixed width of 14 characters, which the parsing constructor relies on when it cuts the
	 * input.
	 */
	private static final DateTimeFormatter STRING_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final DateTimeFormatter READABLE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Mutable: AddSeconds changes it in place, so every holder of a shared instance sees the
	 * shift.
	 */
	private int m_iTime;

	public ExpDate(int iTime)
	{
		m_iTime = iTime;
	}

	/**
	 * Legge la forma di GetString (yyyyMMddHHmmss); il testo che segue, come ".bz2", e' ignorato.
	 */
	public ExpDate(String sDate) throws ExpException
	{
		try
		{
			// A string shorter than 14 characters throws IndexOutOfBoundsException, which is
			// reported as ExpException just like a bad pattern.
			m_iTime = (int)LocalDateTime.parse(sDate.substring(0, 14), STRING_FORMAT).toEpochSecond(ZoneOffset.UTC);
		}
		catch (DateTimeParseException | IndexOutOfBoundsException e)
		{
			throw new ExpException("Data non valida: " + sDate);
		}
	}

	public static ExpDate Now()
	{
		// Integer division drops the milliseconds.
		return new ExpDate((int)(System.currentTimeMillis() / 1000));
	}

	public int GetTime()
	{
		return m_iTime;
	}

	public String GetString()
	{
		return LocalDateTime.ofEpochSecond(m_iTime, 0, ZoneOffset.UTC).format(STRING_FORMAT);
	}

	/**
	 * @return i secondi di questa data meno quelli dell'altra.
	 */
	public int GetSecondsFrom(ExpDate oDate)
	{
		return m_iTime - oDate.m_iTime;
	}

	public void AddSeconds(int iSeconds)
	{
		m_iTime += iSeconds;
	}

	public int compareTo(ExpDate oDate)
	{
		return Integer.compare(m_iTime, oDate.m_iTime);
	}

	@Override
	public String toString()
	{
		return LocalDateTime.ofEpochSecond(m_iTime, 0, ZoneOffset.UTC).format(READABLE_FORMAT);
	}
}
