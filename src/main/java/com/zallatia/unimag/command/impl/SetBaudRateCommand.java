/*
 * Command carrying a requested baud rate; createSendCommand packages the base command with that
 * rate as decimal text through CommUtil.
 */
package com.zallatia.unimag.command.impl;

import com.zallatia.unimag.command.Command;
import com.zallatia.unimag.util.CommUtil;

public class SetBaudRateCommand extends Command 
{
	private int baudRate = 0;
	
	
	public SetBaudRateCommand(int baudRate)
	{
		super(Command.SET_BAUD_RATE, 10000);
		
		this.baudRate = baudRate;
	}
	
	@Override
	public String createSendCommand()
	{
		return CommUtil.packageCommandSetBaudRate(200, getBaseCommand(), Integer.toString(baudRate), 50000);
	}

}
