/*
 * Binds thumbnails, avatars and display names into Android views from a PmoWebImageCache. Each
 * method checks its inputs, tags the ImageView with the content or user id, asks the cache for a
 * bitmap and puts whatever comes back into the view at once. The fetch callback never touches the
 * view; it only relays completion to the caller's DataSetChangeListener. Any exception, including
 * the IllegalStateException thrown by the input checks, is logged through PmoLog and swallowed, so
 * callers get no error signal. The participant overload of getUserImageAndName unpacks the
 * participant and hands off to the string overload.
 */
package com.draratro.pmo.pmoa.pmowebimagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageResult;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.sscollection.model.SsParticipant;

import java.util.Date;

public class PmoImageUtil
{
	private static final String TAG = "PmoImageUtil";
	
	/**
	 * Called, when a listener was given, once the cache reports a fetched image; since the fetch
	 * does not set the bitmap, the implementer has to redraw to show it.
	 */
	public interface DataSetChangeListener
	{
		void onDataSetChanged();
	}
	
	/**
	 * Requires non-null content with a non-empty mId, plus a non-null cache and view; the two
	 * thumbnail sizes are passed on unchecked, unlike the avatar methods, which reject sizes of
	 * zero or less.
	 */
	public static void getThumbnailImage(ContentDto content, PmoWebImageCache connect, int pxThumbSize, int pyThumbSize, ImageView imageView, final DataSetChangeListener listener)
	{
		try
		{
			if (content == null || TextUtils.isEmpty(content.mId))
			{
				throw new IllegalStateException("illegal content");
			}
			if (connect == null)
			{
				throw new IllegalStateException("pmoConnect == null");
			}
			if (imageView == null)
			{
				throw new IllegalStateException("imageView == null");
			}
			
			// Records which content id this view was last bound to, before any image for it is
			// requested.
			imageView.setTag(content.mId);
			
			// The returned bitmap is applied right away whatever it is; the anonymous listener
			// ignores the RectThumbnailResult and only forwards the event to the caller's
			// listener.
			Bitmap bitmap = connect.requestRectThumbnailImageIfNotCached(
					new RectThumbnailRequest(content, pxThumbSize, pyThumbSize, null), 
					new FetchImageListener.OnFetchRectThumbnailListener()
					{
						@Override
						public void onRectThumbnailFetched(RectThumbnailResult result)
						{
							if (listener != null)
							{
								listener.onDataSetChanged();
							}
						}
					});
			// Replaces any bitmap left over from an earlier binding of a reused view.
			imageView.setImageBitmap(bitmap);
		}
		catch (Exception e)
		{
			PmoLog.e(TAG, e);
		}
	}

	/**
	 * Unlike the other avatar methods, connect is not checked here; a null cache ends in the catch
	 * below like any failed check.
	 */
	public static void getUserImage(SsParticipant participant, PmoWebImageCache connect, int pxAvatarSize, ImageView imageView, final DataSetChangeListener listener)
	{
		try
		{
			if (participant == null)
			{
				throw new IllegalStateException("participant == null");
			}
			if (imageView == null)
			{
				throw new IllegalStateException("imageView == null");
			}
			if (pxAvatarSize <= 0)
			{
				throw new IllegalStateException("illegal pxAvatarSize: " + pxAvatarSize);
			}
			
			// The user id becomes both the view tag and the first request argument, with the
			// participant's modified date passed alongside it.
			String userId = participant.getUserId();
			
			imageView.setTag(userId);
			
			// Passes true for both boolean arguments, as the string overload does; the own-account
			// methods pass false for the second.
			Bitmap bitmap = connect.requestAvatarImageIfNotCached(
					new AvatarImageRequest(
							userId, 
							pxAvatarSize, 
							participant.getModifiedDate(), 
							true,
							true,
							null), 
					new FetchImageListener.OnFetchAvatarImageListener()
					{
						@Override
						public void onAvatarImageFetched(AvatarImageResult result)
						{
							if (listener != null)
							{
								listener.onDataSetChanged();
							}
						}
					});	
			
			imageView.setImageBitmap(bitmap);
		}
		catch (Exception e)
		{
			PmoLog.e(TAG, e);
		}
	}

	/**
	 * Only participant is checked here; the overload it calls checks the rest and catches and logs
	 * its own exceptions, so nothing thrown there reaches this catch.
	 */
	public static void getUserImageAndName(Context context, SsParticipant participant, int pxAvatarSize, TextView textView, ImageView imageView,  PmoWebImageCache connect, final DataSetChangeListener listener)
	{
		try
		{
			if (participant == null)
			{
				throw new IllegalStateException("participant == null");
			}
			
			String userId = participant.getUserId();
			String firstName = participant.getFirstName();
			String lastName = participant.getLastName();
			Date avatarModifiedDate = participant.getModifiedDate();
				
			getUserImageAndName(
				context, 
				userId, 
				firstName, 
				lastName, 
				avatarModifiedDate, 
				pxAvatarSize, 
				textView, 
				imageView, 
				connect, 
				listener);
		}
		catch (Exception e)
		{
			PmoLog.e(TAG, e);
		}
	}
	
	/**
	 * Rejects a null context or avatarModifiedDate, an empty userId, a size of zero or less, and
	 * null views; connect alone is not checked.
	 */
	public static void getUserImageAndName(Context context, String userId, String firstName, String lastName, Date avatarModifiedDate, int pxAvatarSize, TextView textView, ImageView imageView,  PmoWebImageCache connect, final DataSetChangeListener listener)
	{
		try
		{
			if (context == null)
			{
				throw new IllegalStateException("context == null");
			}
			if (TextUtils.isEmpty(userId))
			{
				throw new IllegalStateException("userId == empty");
			}
			if (avatarModifiedDate == null)
			{
				throw new IllegalStateException("avatarModifiedDate == null");
			}
			if (pxAvatarSize <= 0)
			{
				throw new IllegalStateException("illegal pxAvatarSize: " + pxAvatarSize);
			}
			if (textView == null)
			{
				throw new IllegalStateException("textView == null");
			}
			if (imageView == null)
			{
				throw new IllegalStateException("imageView == null");
			}
			
			// The name is set before the avatar request, so it stays shown even if the request
			// below throws.
			String userName = LocaleUtil.getFullName(context, firstName, lastName);
			textView.setText(userName);
			
			imageView.setTag(userId);
			
			Bitmap bitmap = connect.requestAvatarImageIfNotCached(
					new AvatarImageRequest(
							userId, 
							pxAvatarSize, 
							avatarModifiedDate, 
							true,
							true,
							null), 
					new FetchImageListener.OnFetchAvatarImageListener()
					{
						@Override
						public void onAvatarImageFetched(AvatarImageResult result)
						{
							if (listener != null)
							{
								listener.onDataSetChanged();
							}
						}
					});	
			
			imageView.setImageBitmap(bitmap);
		}
		catch (Exception e)
		{
			PmoLog.e(TAG, e);
		}
	}
	
	/**
	 * Takes the user id and avatar date from the account returned by
	 * AccountManager.getMyAccountInfo rather than from a participant; a null account or empty
	 * mUserId aborts before the view is tagged.
	 */
	public static void getMyImage(Context context, PmoWebImageCache connect, int pxAvatarSize, ImageView imageView, final DataSetChangeListener listener)
	{
		try
		{
			if (imageView == null)
			{
				throw new IllegalStateException("imageView == null");
			}
			if (pxAvatarSize <= 0)
			{
				throw new IllegalStateException("illegal pxAvatarSize: " + pxAvatarSize);
			}
			
			AccountInfoDto account = AccountManager.getMyAccountInfo(context);
			if (account == null)
			{
				throw new IllegalStateException("account == null");
			}
			else if (TextUtils.isEmpty(account.mUserId))
			{
				throw new IllegalStateException("account.mUserId == empty");
			}
			
			String userId = account.mUserId;
			
			imageView.setTag(userId);
			
			// Passes false as the fifth request argument, where the participant methods pass true.
			Bitmap bitmap = connect.requestAvatarImageIfNotCached(
					new AvatarImageRequest(
							userId, 
							pxAvatarSize, 
							account.mAvatarUpdatedDate, 
							true,
							false,
							null), 
					new FetchImageListener.OnFetchAvatarImageListener()
					{
						@Override
						public void onAvatarImageFetched(AvatarImageResult result)
						{
							if (listener != null)
							{
								listener.onDataSetChanged();
							}
						}
					});	
			
			imageView.setImageBitmap(bitmap);
		}
		catch (Exception e)
		{
			PmoLog.e(TAG, e);
		}
	}
	
	/**
	 * Checks the views and size before the account lookup, so a bad argument fails without
	 * querying AccountManager.
	 */
	public static void getMyImageAndName(Context context, PmoWebImageCache connect, int pxAvatarSize, ImageView imageView, TextView txtUserName, final DataSetChangeListener listener)
	{
		try
		{
			if (txtUserName == null)
			{
				throw new IllegalStateException("textView == null");
			}
			if (imageView == null)
			{
				throw new IllegalStateException("imageView == null");
			}
			if (pxAvatarSize <= 0)
			{
				throw new IllegalStateException("illegal pxAvatarSize: " + pxAvatarSize);
			}
			
			AccountInfoDto myAccountInfo = AccountManager.getMyAccountInfo(context);
			if (myAccountInfo == null)
			{
				throw new IllegalStateException("account == null");
			}
			else if (TextUtils.isEmpty(myAccountInfo.mUserId))
			{
				throw new IllegalStateException("account.mUserId == empty");
			}
			
			// Text is set before tagging and requesting the avatar, so the name stays shown even
			// if that part throws.
			String userName = LocaleUtil.getFullName(context, myAccountInfo.mFirstName, myAccountInfo.mLastName);
			txtUserName.setText(userName);
			
			String userId = myAccountInfo.mUserId;
			
			imageView.setTag(userId);
			
			Bitmap bitmap = connect.requestAvatarImageIfNotCached(
					new AvatarImageRequest(
							userId, 
							pxAvatarSize, 
							myAccountInfo.mAvatarUpdatedDate, 
							true,
							false,
							null), 
					new FetchImageListener.OnFetchAvatarImageListener()
					{
						@Override
						public void onAvatarImageFetched(AvatarImageResult result)
						{
							if (listener != null)
							{
								listener.onDataSetChanged();
							}
						}
					});	
			
			imageView.setImageBitmap(bitmap);
		}
		catch (Exception e)
		{
			PmoLog.e(TAG, e);
		}
	}
}
