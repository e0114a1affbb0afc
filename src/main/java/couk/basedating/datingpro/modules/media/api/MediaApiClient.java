/*
 * Fetches a page of a user's media gallery, uploads a new or replacement gallery image, and
 * deletes a media item, all through the shared API client, reporting results to a
 * MediaResponseHandler. Replies are parsed defensively. A part with an unexpected type is passed
 * to Base.reportCrash and replaced by an empty map or list, so parsing goes on and usually ends in
 * an empty result or a generic failure rather than an exception. In all three requests, server
 * errors become onFailure with their texts, and transport failures become onFailure with Base's
 * generic API error. The client is a lazily created singleton.
 */
package couk.basedating.datingpro.modules.media.api;

import android.graphics.Bitmap;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.media.R;
import couk.basedating.datingpro.modules.media.handlers.MediaResponseHandler;
import couk.basedating.datingpro.modules.media.models.GalleryImage;
import couk.basedating.datingpro.modules.media.models.Media;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Map;

public class MediaApiClient {
    private static MediaApiClient instance = null;
    private static final String ERROR_API_GID = "MEDIA_API";

    private static final String getListMethod = "media/get_list";
    private static final String saveImageMethod = "media/save_image";
    private static final String deleteImageMethod = "media/delete_media";

    /**
     * Page requested by the overloads that take no page argument.
     */
    private static final int pageDefault = 1;

    /**
     * Parses as a double and then truncates, so "0", "0.0", "0.9" and "-0.5" all count as zero.
     * Null or non-numeric text throws inside the try and yields false.
     */
    private static boolean isZero(String text) {
        try {
            return (int) Double.parseDouble(text) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized MediaApiClient getInstance() {
        if (instance == null) {
            instance = new MediaApiClient();
        }
        return instance;
    }

    /**
     * Every getUserGallery overload funnels into the (int id_user, int page, handler) version.
     * Missing arguments become page 1 or the user's id.
     */
    public void getUserGallery(User user, final MediaResponseHandler handler) {
        getUserGallery(user, pageDefault, handler);
    }

    public void getUserGallery(User user, int page, final MediaResponseHandler handler) {
        getUserGallery(user.getId(), page, handler);
    }

    public void getUserGallery(int id_user, final MediaResponseHandler handler) {
        getUserGallery(id_user, pageDefault, handler);
    }

    /**
     * The fixed parameters ask for all of the user's gallery media, newest first by date_add, with
     * like data included.
     */
    public void getUserGallery(int id_user, int page, final MediaResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("user_id", id_user);
        params.put("page", page);
        params.put("param", "all");
        params.put("order", "date_add");
        params.put("direction", "desc");
        params.put("gallery_name", "mediagallery");
        params.put("album_id", 0);
        params.put("place", "user_gallery");
        params.put("get_likes", true);

        ApiClient.getInstance().post(getListMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                if (errors.isEmpty()) {
                    if (data.containsKey("data")) {
                        Map<String, Object> data_assets = null;
                        try {
                            // A "data" value that is not a map fails this cast and is reported.
                            // The empty map that replaces it has no media_count, so the caller
                            // then gets the generic failure.
                            data_assets = (Map<String, Object>) data.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }

                        if (data_assets == null) {
                            data_assets = new LinkedTreeMap<>();
                        }

                        // A reply that has "data" but no media_count is treated as a failure, not
                        // as an empty gallery.
                        if (data_assets.containsKey("media_count")) {
                            int mediaCount = 0;
                            try {
                                // Going through String.valueOf and parseDouble accepts the count
                                // as a number or as text. For example, 12.0 becomes "12.0" and
                                // then 12. A count that cannot be parsed stays 0 and takes the
                                // empty-result path.
                                mediaCount = (int) Double.parseDouble(String.valueOf(data_assets.get("media_count")));
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }

                            // Both Media[] overloads are called, so a handler that overrides
                            // either one gets the result. A zero count returns empty at once
                            // without reading "media".
                            if (mediaCount == 0) {
                                handler.onSuccess(new Media[]{});
                                handler.onSuccess(new Media[]{}, mediaCount);
                            } else {

                                ArrayList<Map<String, Object>> media_list = null;
                                if (data_assets.containsKey("media")) {
                                    try {
                                        media_list = (ArrayList<Map<String, Object>>) data_assets.get("media");
                                    } catch (Exception e) {
                                        Base.reportCrash(e);
                                    }
                                }

                                if (media_list == null) {
                                    media_list = new ArrayList();
                                }

                                ArrayList<Media> medias = new ArrayList();
                                // Each item is loaded on its own. An item that throws is reported
                                // and skipped, so the array can be shorter than mediaCount. For
                                // example, a count of 5 with one bad item gives 4 media and a
                                // count of 5.
                                for (Map<String, Object> media : media_list) {
                                    try {
                                        Media media_obj = (new Media()).load(media);
                                        medias.add(media_obj);
                                    } catch (Exception e) {
                                        Base.reportCrash(e);
                                    }
                                }
                                media_list.clear();

                                // Each overload receives its own new array, so clearing medias
                                // afterwards does not affect either one.
                                handler.onSuccess(medias.toArray(new Media[medias.size()]));
                                handler.onSuccess(medias.toArray(new Media[medias.size()]), mediaCount);
                                medias.clear();
                            }
                        } else {
                            handler.onFailure(Base.getApiError());
                        }
                    } else {
                        // A reply with no "data" key at all counts as an empty gallery with count
                        // 0, unlike the missing-media_count case, which fails.
                        handler.onSuccess(new Media[]{});
                        handler.onSuccess(new Media[]{}, 0);
                    }
                } else {
                    ArrayList<String> errorTexts = new ArrayList();
                    for (ApiMessage error : errors) {
                        errorTexts.add(error.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                }
                super.onSuccess(data, errors, successes);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, successes);
            }
        });
    }

    /**
     * Sends the image's permissions, description and bitmap as one multipart post. The handler
     * gets the server's success texts or the error texts.
     */
    public void saveImage(final GalleryImage image, final MediaResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("permissions", image.getPermissions());
        params.put("description", image.getDescription());

        // The bitmap is encoded as PNG through Media.asByteArray and attached as a file part named
        // multiUpload.png with type image/png.
        params.put("multiUpload", Media.asByteArray(image.getBitmap(), Bitmap.CompressFormat.PNG), "multiUpload.png", "image/png");

        String url = saveImageMethod;
        // A positive id targets an existing image. For example, id 42 posts to
        // "media/save_image/42", while the default id 0 posts to the bare method.
        if (image.getId() > 0) {
            url = url + "/" + image.getId();
        }

        ApiClient.getInstance().post(url, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                if (errors.isEmpty()) {
                    ArrayList<String> successTexts = new ArrayList();
                    for (ApiMessage success : successes) {
                        successTexts.add(success.getText());
                    }
                    handler.onSuccess(successTexts.toArray(new String[successTexts.size()]));
                    successTexts.clear();
                } else if ((errors.size() == 1) && (errors.get(0).getName().equals("form_error")) && isZero(errors.get(0).getText())) {
                    handler.onSuccess(new String[]{});
                } else {
                    ArrayList<String> errorTexts = new ArrayList();
                    for (ApiMessage error : errors) {
                        errorTexts.add(error.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                }
                super.onSuccess(data, errors, successes);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, successes);
            }
        });
    }

    /**
     * Only the media id is sent. Success also requires data.status equal to 1 in the reply.
     */
    public void deleteImage(Media media, final MediaResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", media.getId());

        ApiClient.getInstance().post(deleteImageMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                if (errors.isEmpty()) {
                    if (data.containsKey("data")) {
                        Map<String, Object> data_success = null;
                        try {
                            data_success = (Map<String, Object>) data.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }

                        if (data_success == null) {
                            data_success = new LinkedTreeMap<>();
                        }

                        // Only a status that parses to 1 succeeds. A missing status, any other
                        // value or unparseable text (left at 0) gives the generic failure.
                        if (data_success.containsKey("status")) {
                            int status = 0;
                            try {
                                status = (int) Double.parseDouble(String.valueOf(data_success.get("status")));
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                            switch (status) {
                                case 1:
                                    ArrayList messages = new ArrayList();
                                    // The server's success texts are preferred. Without any, the
                                    // localized success_delete_photo string is the single message.
                                    if (successes.size() > 0) {
                                        for (ApiMessage item : successes) {
                                            messages.add(item.getText());
                                        }
                                    } else {
                                        messages.add(Base.getInstance().getString(R.string.success_delete_photo));
                                    }
                                    handler.onSuccess((String[])messages.toArray(new String[messages.size()]));
                                    messages.clear();
                                    break;
                                default:
                                    handler.onFailure(Base.getApiError());
                                    break;
                            }
                        } else {
                            handler.onFailure(Base.getApiError());
                        }
                    } else {
                        // Unlike the gallery fetch, a reply with no "data" key counts as a failure
                        // here.
                        handler.onFailure(Base.getApiError());
                    }
                } else {
                    ArrayList<String> errorTexts = new ArrayList();
                    for (ApiMessage error : errors) {
                        errorTexts.add(error.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                }
                super.onSuccess(data, errors, successes);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, successes);
            }
        });
    }
}
