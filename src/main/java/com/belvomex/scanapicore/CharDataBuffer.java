package com.belvomex.scanapicore;

/*
 * Holds a char array together with a position and a limit.
 */
class CharDataBuffer {

	/**
	 * Null until allocate is given a positive size.
	 */
	public char[] data;

	/**
	 * Index of the next char to write; nothing keeps it within limit.
	 */
	public int position;

	/**
	 * allocate sets this to the allocated size; setLimit does not check it against data.length.
	 */
	public int limit;

	/****************************************************************************
	 * constructor
	 * 
	 * Creates an instance of CharDataBuffer with an initial position and limit
	 * of zero and is not assigned any memory for its data.
	 */
	public CharDataBuffer() {

		data = null;
		setPosition(0);
		setLimit(0);
	}

	/*****************************************************************************
	 * allocate
	 * 
	 * dataSize: The buffer's data storage size.
	 * 
	 * allocate allocates (or re-allocates) the buffer's data storage. The
	 * position is reset to zero and the limit is set to dataSize when it is
	 * positive, else to zero. Always returns 0.
	 */
	public long allocate(int dataSize) {

		long result = 0L;

		// Previous contents are discarded, not copied, so a size of zero or less leaves data null.
		data = null;
		setPosition (0);
		setLimit(0);
		
		if (dataSize > 0)
		{
			data = new char[dataSize];
			setLimit(dataSize);			
		}
		 
		return result;
	}

	/*****************************************************************************
	 * setPosition
	 * 
	 * Parameters:
	 * 
	 * position_: The new buffer position.
	 * 
	 * Sets the buffer's position to a specified value. E.g. if you wrote three
	 * chars to the buffer, then you would set the position to 3, which is the
	 * index of the next position data can be written.
	 */
	public void setPosition(int position_) {

		position = position_;
	}

	/*****************************************************************************
	 * setLimit
	 * 
	 * Parameters:
	 * 
	 * limit_: The new buffer limit.
	 * 
	 * Sets the buffer's limit to a specified value.
	 */
	public void setLimit(int limit_) {

		limit = limit_;
	}

}
