package com.alvitra.slex.file;

import com.alvitra.ds.session.Session;
import com.alvitra.sef.dispatcher.SLFileMessageRaiserLocal;
import com.alvitra.sef.dispatcher.SLFileMessageRaiserRemote;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.slang.SLMessageListener;

/**
 * This abstract factory class provides the method to create the particular
 * SLFileStream class. It relies on specific subclass to create actual instance
 * of SLFileStream.
 * 
 * @param <T>
 *            the specific SLFileStream class
 * 
 */
abstract class AbstractSLFileStreamFactory<T> {
	
	/**
	 * Creates an instance of SLFileStream that will be used by other programs
	 * in remote mode. For example, slex is running on master node which needs
	 * to access the file system in slcluster available on slave node.
	 *  
	 * @param session 
	 *            this session instance should have all the information needed
	 *            to access the remote file system
	 * @param filename 
	 *            the name of the file to be used for stream operation 
	 */
	public T create(MFSession session, String filename) {
		// The session data supplies the context (CLIENT or SERVER), which decides whether the
		// raiser sends messages remotely or handles them locally.
		return create(session.getSLSessionData().getSLFileSessionContext(),
			session, filename);
	}

	
	
	/**
	 * Creates an instance of SLFileStream that will be used by other program
	 * in local mode, for example slcluster.
	 *  
	 * @param session 
	 *            this session instance should be corresponding to the current
	 *            program running 
	 * @param filename 
	 *            the name of the file to be used for stream operation 
	 */
	public T create(Session session, String filename) {
		// Every setting comes from the Session itself, including its transfer buffer size, rather
		// than the 5 MB default.
		return create(session.getSLFileSessionContext(),
			session.getComponentName(), session.getSLSessionName(), filename,
			session.getTransferBufferSize(), session.getMFSession());
	}
	
	
	
	/**
	 * Component and session names are read from mfSession, so it must not be null here, unlike in
	 * the six-argument overload.
	 */
	public T create(SLFileSessionContext sessionContext,
		MFSession mfSession, String filename) 
	{
		// The buffer size is read from the session data, not from the MFSession itself.
		return doCreate(sessionContext, mfSession, mfSession.getComponentName(), 
			mfSession.getSLSessionName(), filename,
			mfSession.getSLSessionData().getTransferBufferSize());
	}
	
	
	/**
	 * Create instance of SLFileStream that will be used by other program to access
	 * the file in local environment.  
	 * 
	 * @param sessionContext
	 * 		the {@link SLFileSessionContext}
	 * @param componentName
	 * 		the name of the component (process) that makes use of the SLFileStream
	 * @param slSessionName
	 * 		the name of the GMMF session
	 * @param filename
	 * 		the name of the file to be used for stream operation
	 * @return
	 * 		the instance of SLFileStream of corresponding type
	 */
	public T create(SLFileSessionContext sessionContext,
		String componentName, String slSessionName, String filename)
	{
		// use default buffer size
		return create(sessionContext, componentName, slSessionName, 
			filename, 5*1024*1024, null);
	}
	
	
	
	/**
	 * Create instance of SLFileStream that will be used by other program to access
	 * the file in local environment.  
	 * 
	 * @param sessionContext
	 * 		the {@link SLFileSessionContext}
	 * @param componentName
	 * 		the name of the component (process) that makes use of the SLFileStream
	 * @param slSessionName
	 * 		the name of the GMMF session
	 * @param filename
	 * 		the name of the file to be used for stream operation
	 * @param transferBufferSize
	 * 		the buffer size used in data transfer
	 * @return
	 * 		the instance of SLFileStream of corresponding type
	 */
	public T create(SLFileSessionContext sessionContext,
		String componentName, String slSessionName, String filename,
		int transferBufferSize, MFSession mfSession)
	{
		// A context other than CLIENT or SERVER fails here with a RuntimeException before any
		// stream is built.
		SLFileMessageRaiser raiser = createSLFileMessageRaiser(
			sessionContext, componentName, slSessionName, mfSession);
		
		return onCreate(raiser, filename, transferBufferSize);
	}
	
	
	
	/**
	 * Create the instance of SLFileStream.
	 * 
	 * @param messageRaiser
	 * 		the {@link SLFileMessageRaiser}
	 * @param filename
	 * 		the name of the file to be used for stream operation
	 * @return
	 * 		the corresponding SLFileStream
	 */
	protected abstract T onCreate(SLFileMessageRaiser messageRaiser, String filename,
		int transferBufferSize);
	
	
	
	/**
	 * Creates an instance of SLFileStream that will be used by other program to access
	 * different types of file systems.
	 *  
	 * @param componentName 
	 *            the component name of the data node
	 * @param replyMessageListener
	 * 		the SLMessageListener that will be used to listen to the reply message from slcluster 
	 * @param filename 
	 *            the name of the file to be used for stream operation 
	 * @param transferBufferSize
	 * 		the buffer size used for transfer the file in stream 
	 */
	public T create(String componentName, 
		SLMessageListener replyMessageListener, 
		String filename, int transferBufferSize) {
		// This overload skips the session context and always builds a remote raiser that replies
		// to the given listener, with no MFSession.
		SLFileMessageRaiser raiser = new SLFileMessageRaiserRemote(
			componentName, replyMessageListener);
		return onCreate(raiser, filename, transferBufferSize);
	}
	
	
	private T doCreate(SLFileSessionContext sessionContext, MFSession mfSession,
		String componentName, String slSessionName, String filename, 
		int transferBufferSize)
	{
		SLFileMessageRaiser raiser = createSLFileMessageRaiser(
			sessionContext, componentName, slSessionName, mfSession);
		return onCreate(raiser, filename, transferBufferSize);
	}
	
	
	
	/**
	 * CLIENT maps to a remote raiser that carries the MFSession, and SERVER to a local raiser that
	 * ignores it. A null context throws NullPointerException from the switch before the default
	 * branch is reached.
	 */
	protected SLFileMessageRaiser createSLFileMessageRaiser(
		SLFileSessionContext sessionContext, String componentName, 
		String slSessionName, MFSession mfSession) 
	{
		SLFileMessageRaiser raiser;
		switch (sessionContext) {
		case CLIENT:
			raiser = new SLFileMessageRaiserRemote(componentName,
				slSessionName, mfSession); 
			break;
			
		case SERVER:
			raiser = new SLFileMessageRaiserLocal(componentName, slSessionName); 
			break;
			
		default:
			throw new RuntimeException("Invalid SLFileSessionContext!");
		}
		
		return raiser;
	}
	
}
