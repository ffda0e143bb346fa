/*
 * Holds plain data: the nested share-story message only stores its seven constructor arguments in
 * public, mutable fields, with no null checks or validation.
 */
package com.galrotix.PLTMobile.extensions;

public class FacebookStructs {
	public static class ShareStoryMessage
	{
		public ShareStoryMessage(String objectName, String actionName, String title, String imageUrl, String description, String namespaceStr, boolean bUseNamespace)
		{
			m_ObjectName = objectName;
			m_ActionName = actionName;
			m_Title = title;
			m_ImageUrl = imageUrl;
			m_Description = description;
			m_NamespaceStr = namespaceStr;
			m_bUseNamespace = bUseNamespace;
		}
		
		public String m_ObjectName;
		public String m_ActionName;
		public String m_Title;
		public String m_ImageUrl;
		public String m_Description;
		public String m_NamespaceStr;
		/**
		 * Set independently of the namespace string; nothing here requires the two to agree.
		 */
		public boolean m_bUseNamespace;
	}
}
