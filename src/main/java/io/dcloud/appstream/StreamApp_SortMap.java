/*
 * Keeps app entries in display order by pairing an ordered list of app ids with a map from id to
 * AppInfoNode. The list gives positions and the map gives values, so every index lookup goes to
 * the list first and then to the map. sortInsert picks the slot for a new entry: entries with
 * bIsStoreUp set go before all others, and within each group sSortIndexes rise when compared in
 * lowercase. The insert paths recreate either container if it is null before writing.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;

// 平台应用排序容器，收藏的应用在前，其余按排序索引摆放
@SuppressLint("DefaultLocale")
public class StreamApp_SortMap
{
	private ArrayList<String> nKeyArray;
	private HashMap<String, AppInfoNode> mAppinfoMap;
	public StreamApp_SortMap()
	{
		nKeyArray = new ArrayList<String>();
		mAppinfoMap = new HashMap<String, AppInfoNode>();
	}
	
	/**
	 * Walks the list from the front and inserts before the first entry that the new one should
	 * precede. Ties go after existing equal entries, because only a strictly smaller index wins.
	 * Example: with list [A stored "b", B plain "a"], a stored C with "a" lands at 0. A plain D
	 * with "c" passes A because it is stored, then passes B because "c" > "a", and is appended.
	 */
	@SuppressLint("DefaultLocale")
	public void sortInsert(String sAppid,AppInfoNode appinfo)
	{
		if(nKeyArray == null)
		{
			nKeyArray = new ArrayList<String>();
		}
		if(mAppinfoMap == null)
			mAppinfoMap = new HashMap<String, AppInfoNode>();
		int length = nKeyArray.size();
		if(length != 0)
		{ // 按照一定规则摆放app，规定：收藏的放在普通app前面
			for(int index =0;index<length;index++)
			{
				AppInfoNode appInfoFlag = getObjectAtIndex(index);
				String sCurrentIndex = appinfo.sSortIndexes.toLowerCase();// 统一大小写比较，否则会有问题
				String sFlagIndex = appInfoFlag.sSortIndexes.toLowerCase();// 统一大小写比较，否则会有问题
				int nConpare = sCurrentIndex.compareTo(sFlagIndex);
				if(appinfo.bIsStoreUp)
				{ // 收藏在普通应用前面摆放，收藏之间以当前序号为顺序从小到大摆放
					if(!appInfoFlag.bIsStoreUp)
					{
						insert(index,sAppid,appinfo);
						return;
					}
					else
					{
						if(nConpare < 0)
						{
							insert(index,sAppid,appinfo);
							return;
						}
					}
				}
				else
				{ // 其他应用按照排序索引从小到大排序摆放
					// A plain entry never goes before a stored one, so stored entries are passed
					// over here even when their index is larger.
					if(nConpare < 0 && !appInfoFlag.bIsStoreUp)
					{
							insert(index,sAppid,appinfo);
							return;
					}
				}
			}
			add(sAppid,appinfo);
			return;
		}
		else
		{
			insert(0,sAppid,appinfo);
		}
	}
	
	public void insert(int nindex,String sAppid,AppInfoNode appinfo)
	{
		if(nKeyArray == null)
		{
			nKeyArray = new ArrayList<String>();
		}
		if(mAppinfoMap == null)
			mAppinfoMap = new HashMap<String, AppInfoNode>();
		if(nindex < 0)
			nindex = 0;
		// A repeated id replaces the map value but adds a second list entry.
		mAppinfoMap.put(sAppid, appinfo);
		nKeyArray.add(nindex, sAppid);
	}
	
	public void add(String sAppid,AppInfoNode appinfo)
	{
		if(nKeyArray == null)
		{
			nKeyArray = new ArrayList<String>();
		}
		if(mAppinfoMap == null)
			mAppinfoMap = new HashMap<String, AppInfoNode>();
		mAppinfoMap.put(sAppid, appinfo);
		nKeyArray.add(sAppid);
	}
	
	public void removeByAppID(String sAppid)
	{
		if(nKeyArray != null && mAppinfoMap != null)
		{
			// indexOf finds only the first position of the id in the list.
			int nindex = nKeyArray.indexOf(sAppid);
			mAppinfoMap.remove(sAppid);
			if(nindex >= 0)
				nKeyArray.remove(nindex);
		}
	}
	
	public void removeatIndex(int nIndex)
	{
		if(nKeyArray != null && mAppinfoMap != null)
		{
			String sAppid = nKeyArray.get(nIndex);
			if(sAppid != null)
				mAppinfoMap.remove(sAppid);
			nKeyArray.remove(nIndex);
		}
	}
	
	public String getAppidAtIndex(int index)
	{
		if(nKeyArray != null && mAppinfoMap != null)
			return nKeyArray.get(index);
		else
			return null;
	}
	
	public AppInfoNode getObjectAtIndex(int index)
	{
		if(nKeyArray != null && mAppinfoMap != null)
		{
			String sAppid = nKeyArray.get(index);
			if(sAppid != null)
			{
				return mAppinfoMap.get(sAppid);
			}
		}
		return null;
	}
	
	public AppInfoNode getObjectByAppid(String sAppid)
	{
		if(mAppinfoMap != null)
		{
			return mAppinfoMap.get(sAppid);
		}
		return null;
	}
	
	public void clear()
	{
		if(nKeyArray != null && mAppinfoMap != null)
		{
			nKeyArray.clear();
			mAppinfoMap.clear();
		}
	}
	
	public int length()
	{
		if(nKeyArray != null && mAppinfoMap != null)
			return nKeyArray.size();
		else
			return 0;
	}
}
