/*
 * A shared byte queue that writers fill and readers drain. Writers append whole frames with
 * SetData or SetDataH, and each append either fits entirely or is refused with 0. GetData(byte[])
 * streams raw bytes using the shared m_nBufPos. GetData(userData) instead lets each reader keep
 * its own cursor and copy one packet at a time, sized from the 4-byte header. Emptying the queue,
 * through clear or a full drain, bumps m_bSeq, which is how per-reader cursors notice the reset.
 */
package com.galravo.net;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class syncBuf
{
	public int BUFFER_SEND;
	
	/**
	 * Every method that changes the indexes takes only the write lock, so those calls never
	 * overlap.
	 */
	ReadWriteLock rwl;
	public byte[] m_pBufSend;
	public int m_nBufSize, m_nBufPos;
	/**
	 * This holds the fill level at the last reset, so a reader one sequence behind can still
	 * finish the old bytes.
	 */
	int m_nLastUsed;
	String m_sName;
	/**
	 * This is a byte, so it wraps from 127 to -128; GetData compares with a (byte) cast so the
	 * wrap still counts as one step.
	 */
	byte m_bSeq;
	/**
	 * This counts appends since clear; a full drain in GetData does not reset it.
	 */
	int m_nFrame;


	public syncBuf(int BufSize, String sName)
	{
		m_sName=sName;
		BUFFER_SEND=BufSize;
		m_pBufSend=new byte[BUFFER_SEND];
		m_nBufSize=0;
		m_nBufPos=0;
		m_bSeq = 0;
		m_nFrame = 0;
		rwl = new ReentrantReadWriteLock();
	}
	public void clear(){
		rwl.writeLock().lock();
			m_nLastUsed=m_nBufSize;
			m_nBufSize=0;
			m_nBufPos=0;
			m_bSeq++;
			m_nFrame = 0;
		rwl.writeLock().unlock();
	}
	public boolean checkBuf(int len){
		// This uses a strict less-than like the first SetData, while the other appenders accept a
		// fill of exactly BUFFER_SEND.
		return (m_nBufSize+len<BUFFER_SEND);
	}
	public int SetData(byte[] pbySend, int nLen)
	{
		rwl.writeLock().lock();
		// With BUFFER_SEND 100, a fill of 90 and nLen 10, this rejects the frame (100 is not below
		// 100), while the offset overload accepts it.
		if ((m_nBufSize+nLen)<BUFFER_SEND)
		{
			System.arraycopy(pbySend,0,m_pBufSend,m_nBufSize,nLen);
			m_nBufSize+=nLen;
			m_nFrame++;
			rwl.writeLock().unlock();
			return  nLen;
		} 
		else{
			rwl.writeLock().unlock();
		}
		return 0;
	}
	public int SetData(byte[] pbySend, int nLen,int offset)
	{
		rwl.writeLock().lock();
		if ((m_nBufSize+nLen)<=BUFFER_SEND)
		{
			System.arraycopy(pbySend,offset,m_pBufSend,m_nBufSize,nLen);
			m_nBufSize+=nLen;
			m_nFrame++;
			rwl.writeLock().unlock();
			return nLen;
		}  
	    else{
	        rwl.writeLock().unlock();
	    }
		return 0;
	}
	public int SetDataH(byte[] Head,int nLen1, byte[] pbySend, int nLen2)
	{
		rwl.writeLock().lock();
		if ((m_nBufSize+nLen1+nLen2)<=BUFFER_SEND)
		{
			System.arraycopy(Head,0,m_pBufSend,m_nBufSize,nLen1);
			m_nBufSize+=nLen1;
			System.arraycopy(pbySend,0,m_pBufSend,m_nBufSize,nLen2);
			m_nBufSize+=nLen2;
			m_nFrame++;
			rwl.writeLock().unlock();
			return nLen1+nLen2;
		}  
	    else{
	        rwl.writeLock().unlock();
	    }
		return 0;
	}
	public int SetDataH(byte[] Head,int nLen1, byte[] pbySend, int nLen2,int offset)
	{
		rwl.writeLock().lock();
		if ((m_nBufSize+nLen1+nLen2)<=BUFFER_SEND)
		{
			System.arraycopy(Head,0,m_pBufSend,m_nBufSize,nLen1);
			m_nBufSize+=nLen1;
			System.arraycopy(pbySend,offset,m_pBufSend,m_nBufSize,nLen2);
			m_nBufSize+=nLen2;
			m_nFrame++;
			rwl.writeLock().unlock();
			return nLen1+nLen2;
		}  
	    else{
	        rwl.writeLock().unlock();
	    }
		return 0;
	}
	public int SetDataH(byte[] Head,int nLen1, ByteBuffer pbySend, int nLen2)
	{
		rwl.writeLock().lock();
		if ((m_nBufSize+nLen1+nLen2)<=BUFFER_SEND)
		{
			System.arraycopy(Head,0,m_pBufSend,m_nBufSize,nLen1);
			m_nBufSize+=nLen1;
			// This reads nLen2 bytes from the ByteBuffer's current position and moves that
			// position forward.
			pbySend.get(m_pBufSend,m_nBufSize,nLen2);
			m_nBufSize+=nLen2;
			m_nFrame++;
			rwl.writeLock().unlock();
			return nLen1+nLen2;
		}  
	    else{
	        rwl.writeLock().unlock();
	    }
		return 0;
	}

	/**
	 * Copies at most nMaxLen bytes and may split packets. Once fully drained both indexes reset to
	 * 0 and the sequence moves on, as in clear(), so packet readers start again.
	 */
	public int GetData(byte[] pbyRecv, int pos, int nMaxLen)
	{
		rwl.writeLock().lock();
		int nCount=0;
		// An empty queue returns 0 and copies nothing.
		if (m_nBufSize>0)
		{
            nCount = m_nBufSize-m_nBufPos;
            if (nCount > nMaxLen)
            {
                nCount=nMaxLen;
            }
			System.arraycopy(m_pBufSend,m_nBufPos,pbyRecv,pos, nCount);
            m_nBufPos += nCount;
			if (m_nBufPos == m_nBufSize)
			{
				m_nLastUsed = m_nBufSize;
				m_bSeq++;
				m_nBufPos = 0;
				m_nBufSize = 0;
			}  
	        rwl.writeLock().unlock();
			return nCount;
		}  
	    else{
	        rwl.writeLock().unlock();
	    }
		return nCount;
	}

	/**
	 * This returns the size of one packet copied to Data.buffer at Data.nTo, or 0. Data.bLost is
	 * set whenever bytes were skipped.
	 */
	public int GetData(userData Data)
	{
		rwl.writeLock().lock();
		int n=0;
		Data.bLost = false;
		if (Data.bSeq != m_bSeq)
		{
			byte bq = Data.bSeq;
			// Reader is one sequence behind: finish the packets left before clear()
			if ((byte) (bq + 1) == m_bSeq)
			{
				// After clear, new frames overwrite from 0, so the old bytes from m_nBufSize up to
				// m_nLastUsed are still intact and can be read.
				if ((Data.nPos>=m_nBufSize) && (Data.nPos<m_nLastUsed))
				{					
					n = copyPacket(Data, m_nLastUsed);
					
					rwl.writeLock().unlock();
					return n;
				} else {
					// A cursor exactly at m_nLastUsed had finished the old data, so moving to the
					// new sequence loses nothing.
					if (Data.nPos != m_nLastUsed)
					{
						Log.d(m_sName, "---有丢?+" + bq + ":" + m_bSeq + " pos:" + Data.nPos + " buf:" + m_nBufSize + " last:" + m_nLastUsed);
						Data.bLost = true;
				    }
					Data.nPos=0;
					Data.bSeq = m_bSeq;
				}
			} else 
			{
				Log.d(m_sName, "---有丢?+" + bq + ":" + m_bSeq+" pos:" + Data.nPos+ " buf:" + m_nBufSize+ " last:" + m_nLastUsed);
				Data.bLost = true;
				Data.nPos=0;
				Data.bSeq = m_bSeq;				
			}
		}
		if (Data.nPos<m_nBufSize)
		{
			n = copyPacket(Data, m_nBufSize);
			rwl.writeLock().unlock();
			return n;
		}
	    else{
	        rwl.writeLock().unlock();
	    }
		return 0;
	}

	private int copyPacket(userData Data, int limit)
	{
		if (Data.nPos < 0 || Data.nPos + 4 > limit)
		{
			Data.bLost = true;
			Data.nPos = limit;
			return 0;
		}
		// The total size is the header's 16-bit length plus 4: bytes 10 01 give 0x110 = 272, so n
		// = 276.
		int n=(m_pBufSend[Data.nPos+2]&0xFF) + ((m_pBufSend[Data.nPos+3]&0xFF) << 8)+4;
		// A packet that runs past limit or does not fit the destination is dropped. The cursor
		// jumps to limit so the rest of that data is skipped.
		if (n > limit - Data.nPos || Data.buffer == null || Data.nTo < 0
				|| n > Data.buffer.length - Data.nTo)
		{
			Data.bLost = true;
			Data.nPos = limit;
			return 0;
		}
		// Data.nTo is not advanced, so each call writes its packet at the same offset.
		System.arraycopy(m_pBufSend,Data.nPos, Data.buffer, Data.nTo,n);
		Data.nPos+=n;
		return n;
	}
	
}
