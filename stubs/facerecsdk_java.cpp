/*
 * Stand-in for the native library facerecsdk_java, the SDK's engine, which is not in this
 * repository and cannot be had. It implements the JNI functions of the SDK's Java classes and hands
 * the image work on to OpenCV: decoding, YUV conversion and Haar-cascade detection (faces with
 * haarcascade_frontalface_default.xml; landmark points are the eye centres that haarcascade_eye.xml
 * finds in the upper three fifths of each face). Model names and framework types are not read.
 *
 * Where no package can do the work, it computes plain image statistics from the input:
 * - feature: the face crop in grey, resized to 8 wide by 16 high, mean removed, scaled to unit
 *   length (128 floats); comparison, search and tracking use the squared distance of two features;
 * - attributes of the largest face: gender 1 when the lower half of the crop is darker than the
 *   upper half, else 0; race the index of the colour channel with the highest mean; age 1 plus the
 *   mean absolute Laplacian of the grey crop at 64x64, at most 99;
 * - blur: 1 when the squared differences between neighbouring cells of a feature sum below 0.65;
 * - anti-spoofing: live = s / (s + 100), s the variance of the Laplacian of the largest face's grey
 *   crop at 64x64; 0 with no face.
 * Licence: generate_license writes the ANDROID_ID in hexadecimal as the key request; the licence
 * is never valid.
 */
#include <jni.h>
#include <algorithm>
#include <cmath>
#include <cstdio>
#include <fstream>
#include <map>
#include <sstream>
#include <string>
#include <vector>
#include <opencv2/opencv.hpp>
#include "com_example_agin_facerecsdk_AntispoofingHandler.h"
#include "com_example_agin_facerecsdk_AttributeHandler.h"
#include "com_example_agin_facerecsdk_BlurHandler.h"
#include "com_example_agin_facerecsdk_DetectHandler.h"
#include "com_example_agin_facerecsdk_DetectResult.h"
#include "com_example_agin_facerecsdk_FacerecUtil.h"
#include "com_example_agin_facerecsdk_SearchHandler.h"
#include "com_example_agin_facerecsdk_TrackerHandler.h"
#include "com_example_agin_facerecsdk_VerifyHandler.h"

#define FN(ret, cls, name) extern "C" JNIEXPORT ret JNICALL Java_com_example_agin_facerecsdk_##cls##_##name
#define SDK "com/example/agin/facerecsdk/"
#define CASCADES "/usr/share/opencv4/haarcascades/"

typedef std::vector<float> Feature;

static std::string str(JNIEnv *env, jstring s) {
    if (!s) return "";
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string out(chars);
    env->ReleaseStringUTFChars(s, chars);
    return out;
}

static Feature floats(JNIEnv *env, jfloatArray array) {
    Feature out(array ? env->GetArrayLength(array) : 0);
    if (!out.empty()) env->GetFloatArrayRegion(array, 0, out.size(), out.data());
    return out;
}

static jfloatArray floats(JNIEnv *env, const Feature &f) {
    jfloatArray array = env->NewFloatArray(f.size());
    env->SetFloatArrayRegion(array, 0, f.size(), f.data());
    return array;
}

static jint size(JNIEnv *env, jobject list) {
    return env->CallIntMethod(list, env->GetMethodID(env->FindClass("java/util/List"), "size", "()I"));
}

static jobject get(JNIEnv *env, jobject list, jint i) {
    return env->CallObjectMethod(list, env->GetMethodID(env->FindClass("java/util/List"), "get", "(I)Ljava/lang/Object;"), i);
}

static void add(JNIEnv *env, jobject list, jobject item) {
    env->CallBooleanMethod(list, env->GetMethodID(env->FindClass("java/util/List"), "add", "(Ljava/lang/Object;)Z"), item);
}

static jobject field(JNIEnv *env, jobject o, const char *name, const char *sig) {
    return env->GetObjectField(o, env->GetFieldID(env->GetObjectClass(o), name, sig));
}

static jint intField(JNIEnv *env, jobject o, const char *name) {
    return env->GetIntField(o, env->GetFieldID(env->GetObjectClass(o), name, "I"));
}

static void setInt(JNIEnv *env, jobject o, const char *name, jint value) {
    env->SetIntField(o, env->GetFieldID(env->GetObjectClass(o), name, "I"), value);
}

static jobject newObject(JNIEnv *env, const char *cls) {
    jclass c = env->FindClass(cls);
    return env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
}

static void call(JNIEnv *env, jobject o, const char *name, const char *sig, jobject arg = nullptr) {
    env->CallVoidMethod(o, env->GetMethodID(env->GetObjectClass(o), name, sig), arg);
}

// "key=value;key=value", unknown keys left to the caller
static std::map<std::string, double> arguments(const std::string &s) {
    std::map<std::string, double> args;
    std::istringstream in(s);
    std::string pair;
    while (std::getline(in, pair, ';')) {
        size_t eq = pair.find('=');
        if (eq != std::string::npos) args[pair.substr(0, eq)] = atof(pair.c_str() + eq + 1);
    }
    return args;
}

static cv::Mat grey(const cv::Mat &img) {
    if (img.channels() == 1) return img;
    cv::Mat out;
    cv::cvtColor(img, out, cv::COLOR_BGR2GRAY);
    return out;
}

static cv::Mat crop(const cv::Mat &img, cv::Rect r, cv::Size size) {
    r &= cv::Rect(0, 0, img.cols, img.rows);
    if (r.empty()) return cv::Mat::zeros(size, img.type());
    cv::Mat out;
    cv::resize(img(r), out, size, 0, 0, cv::INTER_AREA);
    return out;
}

// index of the largest rect, the first of equal ones; -1 when there is none
static int largest(const std::vector<cv::Rect> &rects) {
    int index = -1;
    for (size_t i = 0; i < rects.size(); i++)
        if (index < 0 || rects[i].area() > rects[index].area()) index = i;
    return index;
}

static float distance(const Feature &a, const Feature &b) {
    float d = 0;
    for (size_t i = 0; i < a.size() && i < b.size(); i++) d += (a[i] - b[i]) * (a[i] - b[i]);
    return d;
}

static Feature feature(const cv::Mat &img, cv::Rect r) {
    cv::Mat f;
    crop(grey(img), r, cv::Size(8, 16)).convertTo(f, CV_32F);
    f -= cv::mean(f)[0];
    double n = cv::norm(f);
    if (n > 0) f /= n;
    return Feature(f.begin<float>(), f.end<float>());
}

static double laplacian(const cv::Mat &grey64, bool variance) {
    cv::Mat lap;
    cv::Laplacian(grey64, lap, CV_32F);
    cv::Scalar mean, dev;
    cv::meanStdDev(lap, mean, dev);
    return variance ? dev[0] * dev[0] : cv::mean(cv::abs(lap))[0];
}

static cv::Mat *matOf(JNIEnv *env, jobject result) {
    return (cv::Mat *) env->GetLongField(result, env->GetFieldID(env->GetObjectClass(result), "matPointer", "J"));
}

static std::vector<cv::Rect> rectsOf(JNIEnv *env, jobject list) {
    std::vector<cv::Rect> rects;
    for (jint i = 0, n = size(env, list); i < n; i++) {
        jobject r = get(env, list, i);
        rects.emplace_back(cv::Point(intField(env, r, "left"), intField(env, r, "top")),
                           cv::Point(intField(env, r, "right"), intField(env, r, "bottom")));
    }
    return rects;
}

static std::vector<cv::Rect> rectsOfResult(JNIEnv *env, jobject result) {
    return rectsOf(env, field(env, result, "rects", "Ljava/util/ArrayList;"));
}

/* ---- licence: the key request only; nothing makes the licence valid ---- */

static std::string android_id;

FN(void, FacerecUtil, set_1license_1jni)(JNIEnv *, jclass, jobject) {}

FN(void, FacerecUtil, set_1android_1id_1jni)(JNIEnv *env, jclass, jstring id) {
    android_id = str(env, id);
}

FN(void, FacerecUtil, generate_1license_1jni)(JNIEnv *env, jclass, jstring filename) {
    std::ofstream out(str(env, filename));
    char hex[3];
    for (unsigned char c : android_id) {
        snprintf(hex, sizeof hex, "%02x", c);
        out << hex;
    }
}

// No licence file is read: the path changes nothing.
FN(void, FacerecUtil, set_1license_1path_1jni)(JNIEnv *, jclass, jstring) {}

FN(jint, FacerecUtil, get_1license_1valid_1time)(JNIEnv *, jclass) { return 0; }

FN(jboolean, FacerecUtil, is_1valid_1android)(JNIEnv *, jclass) { return false; }

/* ---- detection ---- */

struct Detector {
    cv::CascadeClassifier face, eye;
    double scale = 1.1;
    int neighbors = 5, min_size = 24;

    std::vector<cv::Rect> faces(const cv::Mat &grey) {
        std::vector<cv::Rect> found;
        if (!face.empty() && !grey.empty())
            face.detectMultiScale(grey, found, scale, neighbors, 0, cv::Size(min_size, min_size));
        return found;
    }
};

// Detects on img scaled by ratio, fills result in img's coordinates; -1 when img is empty.
static jint detect(JNIEnv *env, Detector *d, const cv::Mat &img, double ratio, jobject result) {
    if (img.empty()) return -1;
    cv::Mat g = grey(img), scaled;
    cv::resize(g, scaled, cv::Size(), ratio, ratio, cv::INTER_AREA);
    std::vector<cv::Rect> found = d->faces(scaled);
    for (cv::Rect r : found) {
        r = cv::Rect(cv::Point(cvRound(r.x / ratio), cvRound(r.y / ratio)),
                     cv::Point(cvRound(r.br().x / ratio), cvRound(r.br().y / ratio))) & cv::Rect(0, 0, g.cols, g.rows);
        jobject rect = newObject(env, SDK "FaceRect_t");
        setInt(env, rect, "left", r.x);
        setInt(env, rect, "top", r.y);
        setInt(env, rect, "right", r.br().x);
        setInt(env, rect, "bottom", r.br().y);
        call(env, result, "addRect", "(L" SDK "FaceRect_t;)V", rect);
        cv::Rect upper(r.x, r.y, r.width, r.height * 3 / 5);
        std::vector<cv::Rect> eyes;
        if (!d->eye.empty()) d->eye.detectMultiScale(g(upper), eyes);
        for (const cv::Rect &e : eyes) {
            jobject point = newObject(env, SDK "FacePoint_t");
            setInt(env, point, "x", upper.x + e.x + e.width / 2);
            setInt(env, point, "y", upper.y + e.y + e.height / 2);
            call(env, result, "addPoint", "(L" SDK "FacePoint_t;)V", point);
        }
    }
    env->CallVoidMethod(result, env->GetMethodID(env->GetObjectClass(result), "setMatPointer", "(J)V"),
                        (jlong) new cv::Mat(img));
    return found.size();
}

FN(jlong, DetectHandler, facerec_1create_1detector_1instance_1jni)(JNIEnv *, jclass, jstring, jint) {
    return (jlong) new Detector;
}

// There is no GPU: the same detector.
FN(jlong, DetectHandler, facerec_1create_1detector_1instance_1new_1jni)(JNIEnv *, jclass, jstring, jdouble) {
    return (jlong) new Detector;
}

FN(void, DetectHandler, facerec_1initial_1detector_1instance_1jni)(JNIEnv *, jclass, jlong handler) {
    Detector *d = (Detector *) handler;
    d->face.load(CASCADES "haarcascade_frontalface_default.xml");
    d->eye.load(CASCADES "haarcascade_eye.xml");
}

FN(void, DetectHandler, facerec_1detector_1set_1argument_1jni)(JNIEnv *env, jclass, jlong handler, jstring argument) {
    Detector *d = (Detector *) handler;
    for (auto &a : arguments(str(env, argument))) {
        if (a.first == "min_size") d->min_size = a.second;
        else if (a.first == "neighbors") d->neighbors = a.second;
    }
}

FN(jint, DetectHandler, facerec_1detector_1yuv_1jni)(JNIEnv *env, jclass, jlong handler, jbyteArray data,
                                                     jint height, jint width, jobject result, jdouble ratio, jint yuvType) {
    jbyte *bytes = env->GetByteArrayElements(data, nullptr);
    cv::Mat img;
    cv::cvtColor(cv::Mat(height * 3 / 2, width, CV_8UC1, bytes), img, yuvType);
    env->ReleaseByteArrayElements(data, bytes, JNI_ABORT);
    return detect(env, (Detector *) handler, img, ratio, result);
}

FN(jint, DetectHandler, facerec_1detector_1file_1jni)(JNIEnv *env, jclass, jlong handler, jstring name, jobject result) {
    return detect(env, (Detector *) handler, cv::imread(str(env, name)), 1, result);
}

FN(jint, DetectHandler, facerec_1detector_1jpg_1data_1jni)(JNIEnv *env, jclass, jlong handler, jbyteArray data, jobject result) {
    jbyte *bytes = env->GetByteArrayElements(data, nullptr);
    cv::Mat img = cv::imdecode(cv::Mat(1, env->GetArrayLength(data), CV_8UC1, bytes), cv::IMREAD_COLOR);
    env->ReleaseByteArrayElements(data, bytes, JNI_ABORT);
    return detect(env, (Detector *) handler, img, 1, result);
}

// Only the OPENCV framework (ordinal 0) is here.
FN(void, DetectHandler, facerec_1set_1num_1threads_1jni)(JNIEnv *, jclass, jint type, jint num) {
    if (type == 0) cv::setNumThreads(num);
}

FN(jboolean, DetectHandler, facerec_1is_1grayscale_1jni)(JNIEnv *env, jclass, jobject result) {
    cv::Mat *img = matOf(env, result);
    if (!img) return false;
    if (img->channels() == 1) return true;
    std::vector<cv::Mat> c;
    cv::split(*img, c);
    return cv::countNonZero(c[0] != c[1]) == 0 && cv::countNonZero(c[1] != c[2]) == 0;
}

FN(void, DetectHandler, facerec_1destroy_1detector_1instance_1jni)(JNIEnv *, jclass, jlong handler) {
    delete (Detector *) handler;
}

FN(void, DetectResult, mat_1pointer_1free_1jni)(JNIEnv *, jclass, jlong pointer) {
    delete (cv::Mat *) pointer;
}

/* ---- features and comparison ---- */

// The verifier and the attribute detector hold no model: an instance is only a handle.
struct Instance {};

// newMat, one addFeat per rect in rect order, pushMat; -1 when the result holds no image
static jint extract(JNIEnv *env, jobject result, jobject feats) {
    cv::Mat *img = matOf(env, result);
    if (!img) return -1;
    call(env, feats, "newMat", "()V");
    for (const cv::Rect &r : rectsOfResult(env, result))
        call(env, feats, "addFeat", "([F)V", floats(env, feature(*img, r)));
    call(env, feats, "pushMat", "()V");
    return 0;
}

FN(jlong, VerifyHandler, facerec_1create_1verify_1instance_1jni)(JNIEnv *, jclass, jstring, jint) {
    return (jlong) new Instance;
}

FN(void, VerifyHandler, facerec_1initial_1verify_1instance_1jni)(JNIEnv *, jclass, jlong) {}

FN(jint, VerifyHandler, facerec_1extract_1feature_1batch_1jni)(JNIEnv *env, jclass, jlong, jobject results, jobject feats) {
    for (jint i = 0, n = size(env, results); i < n; i++) {
        jint rt = extract(env, get(env, results, i), feats);
        if (rt < 0) return rt;
    }
    return 0;
}

FN(jint, VerifyHandler, facerec_1extract_1feature_1jni)(JNIEnv *env, jclass, jlong, jobject result, jobject feats) {
    return extract(env, result, feats);
}

FN(jfloat, VerifyHandler, facerec_1verify_1feature_1jni)(JNIEnv *env, jclass, jlong, jfloatArray f1, jfloatArray f2) {
    return distance(floats(env, f1), floats(env, f2));
}

FN(void, VerifyHandler, facerec_1destroy_1verify_1instance_1jni)(JNIEnv *, jclass, jlong handler) {
    delete (Instance *) handler;
}

/* ---- search: items kept in the persistence file, one a line: image_id, a tab, the feature ---- */

typedef std::pair<std::string, Feature> Item;

struct Searcher {
    std::string path;
    size_t dim, capacity;
    std::vector<Item> items;

    int index(const std::string &id) {
        for (size_t i = 0; i < items.size(); i++)
            if (items[i].first == id) return i;
        return -1;
    }

    void save() {
        std::ofstream out(path);
        out.precision(9);
        for (const Item &item : items) {
            out << item.first << '\t';
            for (float v : item.second) out << v << ' ';
            out << '\n';
        }
    }
};

static Item item(JNIEnv *env, jobject o) {
    return Item(str(env, (jstring) field(env, o, "image_id", "Ljava/lang/String;")),
                floats(env, (jfloatArray) field(env, o, "feat", "[F")));
}

// Appends up to topk items within filter of query, nearest first; the count, or -1 for a wrong length.
static jint nearest(JNIEnv *env, Searcher *s, const Feature &query, jint topk, jobject result, float filter) {
    if (query.size() != s->dim) return -1;
    std::vector<std::pair<float, size_t>> found;
    for (size_t i = 0; i < s->items.size(); i++) {
        float d = distance(query, s->items[i].second);
        if (d <= filter) found.emplace_back(d, i);
    }
    std::sort(found.begin(), found.end());
    jclass c = env->FindClass(SDK "SearchResultItem");
    jmethodID init = env->GetMethodID(c, "<init>", "(Ljava/lang/String;F)V");
    jint n = 0;
    for (; n < topk && n < (jint) found.size(); n++)
        add(env, result, env->NewObject(c, init, env->NewStringUTF(s->items[found[n].second].first.c_str()), found[n].first));
    return n;
}

FN(jlong, SearchHandler, facerec_1search_1create_1instance_1jni)(JNIEnv *env, jclass, jstring path, jint dim, jint feature_num) {
    Searcher *s = new Searcher{str(env, path), (size_t) dim, (size_t) feature_num};
    std::ifstream in(s->path);
    std::string line;
    while (std::getline(in, line)) {
        size_t tab = line.rfind('\t');
        if (tab == std::string::npos) continue;
        std::istringstream values(line.substr(tab + 1));
        Feature f;
        float v;
        while (values >> v) f.push_back(v);
        s->items.emplace_back(line.substr(0, tab), f);
    }
    return (jlong) s;
}

FN(jint, SearchHandler, facerec_1search_1build_1lib_1jni)(JNIEnv *env, jclass, jlong handler, jobject list) {
    Searcher *s = (Searcher *) handler;
    std::vector<Item> items;
    for (jint i = 0, n = size(env, list); i < n; i++) {
        items.push_back(item(env, get(env, list, i)));
        if (items.back().second.size() != s->dim) return -1;
    }
    if (items.size() > s->capacity) return -2;
    s->items = items;
    s->save();
    return 0;
}

FN(jint, SearchHandler, facerec_1search_1add_1jni)(JNIEnv *env, jclass, jlong handler, jobject o) {
    Searcher *s = (Searcher *) handler;
    Item it = item(env, o);
    if (it.second.size() != s->dim) return -1;
    int i = s->index(it.first);
    if (i >= 0) s->items[i] = it;
    else if (s->items.size() >= s->capacity) return -2;
    else s->items.push_back(it);
    s->save();
    return 0;
}

FN(jint, SearchHandler, facerec_1search_1find_1jni)(JNIEnv *env, jclass, jlong handler, jobject feats, jint topk, jobject result) {
    jint count = 0;
    for (jint i = 0, n = size(env, feats); i < n; i++) {
        jint rt = nearest(env, (Searcher *) handler, floats(env, (jfloatArray) get(env, feats, i)), topk, result, INFINITY);
        if (rt < 0) return rt;
        count += rt;
    }
    return count;
}

FN(jint, SearchHandler, facerec_1search_1find_1with_1filter_1jni)(JNIEnv *env, jclass, jlong handler, jfloatArray feat,
                                                                  jint topk, jobject result, jfloat filter_score) {
    return nearest(env, (Searcher *) handler, floats(env, feat), topk, result, filter_score);
}

FN(jint, SearchHandler, facerec_1search_1delete_1jni)(JNIEnv *env, jclass, jlong handler, jstring id) {
    Searcher *s = (Searcher *) handler;
    int i = s->index(str(env, id));
    if (i < 0) return -1;
    s->items.erase(s->items.begin() + i);
    s->save();
    return 0;
}

FN(jint, SearchHandler, facerec_1search_1get_1jni)(JNIEnv *env, jclass, jlong handler, jstring id, jfloatArray feat) {
    Searcher *s = (Searcher *) handler;
    int i = s->index(str(env, id));
    if (i < 0) return -1;
    const Feature &f = s->items[i].second;
    env->SetFloatArrayRegion(feat, 0, std::min((size_t) env->GetArrayLength(feat), f.size()), f.data());
    return 0;
}

FN(void, SearchHandler, facerec_1search_1destroy_1instance_1jni)(JNIEnv *, jclass, jlong handler) {
    delete (Searcher *) handler;
}

/* ---- tracking ---- */

struct Track {
    int id;
    Feature feat;
    int lost;
    bool seen;
};

struct Tracker {
    int max_id, next = 0, max_lost = 5;
    float threshold = 1;
    std::vector<Track> tracks;
};

FN(jlong, TrackerHandler, facerec_1create_1tracker_1instance_1jni)(JNIEnv *, jclass, jint max_id_no) {
    Tracker *t = new Tracker;
    t->max_id = std::max(max_id_no, 1);
    return (jlong) t;
}

FN(void, TrackerHandler, facerec_1tracker_1set_1argument_1jni)(JNIEnv *env, jclass, jlong handler, jstring argument) {
    Tracker *t = (Tracker *) handler;
    for (auto &a : arguments(str(env, argument))) {
        if (a.first == "threshold") t->threshold = a.second;
        else if (a.first == "max_lost") t->max_lost = a.second;
    }
}

// Each face takes the nearest track within the threshold that no other face of the frame took,
// else a new track.
FN(void, TrackerHandler, facerec_1track_1face_1jni)(JNIEnv *env, jclass, jlong handler, jobject feats, jint feat_len,
                                                    jobject detect_result, jobject id_result) {
    Tracker *t = (Tracker *) handler;
    jclass integer = env->FindClass("java/lang/Integer");
    jmethodID valueOf = env->GetStaticMethodID(integer, "valueOf", "(I)Ljava/lang/Integer;");
    std::vector<bool> taken(t->tracks.size());
    for (jint i = 0, n = rectsOfResult(env, detect_result).size(); i < n; i++) {
        Feature f = floats(env, (jfloatArray) get(env, feats, i));
        f.resize(std::min(f.size(), (size_t) feat_len));
        int best = -1;
        float best_distance = t->threshold;
        for (size_t k = 0; k < taken.size(); k++) {
            float d = distance(f, t->tracks[k].feat);
            if (!taken[k] && d <= best_distance) best = k, best_distance = d;
        }
        if (best < 0) {
            best = t->tracks.size();
            t->tracks.push_back(Track{t->next, f, 0, true});
            taken.push_back(true);
            t->next = (t->next + 1) % t->max_id;
        }
        taken[best] = true;
        t->tracks[best].feat = f;
        t->tracks[best].seen = true;
        add(env, id_result, env->CallStaticObjectMethod(integer, valueOf, t->tracks[best].id));
    }
}

FN(void, TrackerHandler, facerec_1tracker_1update_1status_1jni)(JNIEnv *, jclass, jlong handler) {
    Tracker *t = (Tracker *) handler;
    for (Track &track : t->tracks) {
        track.lost = track.seen ? 0 : track.lost + 1;
        track.seen = false;
    }
    t->tracks.erase(std::remove_if(t->tracks.begin(), t->tracks.end(),
                                   [t](const Track &track) { return track.lost > t->max_lost; }), t->tracks.end());
}

FN(void, TrackerHandler, facerec_1destroy_1tracker_1instance_1jni)(JNIEnv *, jclass, jlong handler) {
    delete (Tracker *) handler;
}

/* ---- attributes ---- */

// Fills attr for the largest face; -1 with no face, -2 with no image.
static jint attribute(JNIEnv *env, jobject result, jobject attr) {
    std::vector<cv::Rect> rects = rectsOfResult(env, result);
    cv::Mat *img = matOf(env, result);
    if (rects.empty()) return -1;
    if (!img) return -2;
    cv::Mat face = crop(*img, rects[largest(rects)], cv::Size(64, 64)), g = grey(face);
    cv::Scalar channels = cv::mean(face);
    setInt(env, attr, "gender", cv::mean(g.rowRange(32, 64))[0] < cv::mean(g.rowRange(0, 32))[0]);
    setInt(env, attr, "race", std::max_element(&channels[0], &channels[0] + face.channels()) - &channels[0]);
    setInt(env, attr, "age", std::min(99, 1 + cvRound(laplacian(g, false))));
    return 0;
}

FN(jlong, AttributeHandler, facerec_1create_1attribute_1detector_1instance_1jni)(JNIEnv *, jclass, jstring) {
    return (jlong) new Instance;
}

FN(void, AttributeHandler, facerec_1initial_1attribute_1predictor_1instance_1jni)(JNIEnv *, jclass, jlong) {}

FN(jint, AttributeHandler, facerec_1attribute_1detect_1jni)(JNIEnv *env, jclass, jlong, jobject result, jobject attr) {
    return attribute(env, result, attr);
}

FN(jint, AttributeHandler, facerec_1attribute_1detect_1batch_1jni)(JNIEnv *env, jclass, jlong, jobject results, jobject attrs) {
    for (jint i = 0, n = size(env, results); i < n; i++) {
        jobject attr = newObject(env, SDK "FaceAttribute_t");
        jint rt = attribute(env, get(env, results, i), attr);
        if (rt < 0) return rt;
        add(env, attrs, attr);
    }
    return 0;
}

FN(void, AttributeHandler, facerec_1destroy_1attribute_1detector_1instance_1jni)(JNIEnv *, jclass, jlong handler) {
    delete (Instance *) handler;
}

/* ---- blur ---- */

FN(jlong, BlurHandler, facerec_1create_1blur_1checker_1instance_1jni)(JNIEnv *, jclass, jstring) {
    return (jlong) new Instance;
}

// feat is the 8 wide by 16 high grid of a feature; -1 for another length
FN(jint, BlurHandler, facerec_1blur_1check_1jni)(JNIEnv *env, jclass, jlong, jfloatArray feat) {
    Feature f = floats(env, feat);
    if (f.size() != 128) return -1;
    float energy = 0;
    for (int y = 0; y < 16; y++)
        for (int x = 0; x < 8; x++) {
            if (x < 7) energy += std::pow(f[y * 8 + x + 1] - f[y * 8 + x], 2);
            if (y < 15) energy += std::pow(f[(y + 1) * 8 + x] - f[y * 8 + x], 2);
        }
    return energy < 0.65f;
}

FN(void, BlurHandler, facerec_1destroy_1blur_1checker_1jni)(JNIEnv *, jclass, jlong handler) {
    delete (Instance *) handler;
}

/* ---- anti-spoofing: a detector of its own for images without rects ---- */

static void spoof(JNIEnv *env, Detector *d, const cv::Mat &g, std::vector<cv::Rect> rects, jfloatArray prob) {
    if (rects.empty()) rects = d->faces(g);
    float live = 0;
    if (!rects.empty()) {
        double s = laplacian(crop(g, rects[largest(rects)], cv::Size(64, 64)), true);
        live = s / (s + 100);
    }
    float p[2] = {live, 1 - live};
    env->SetFloatArrayRegion(prob, 0, 2, p);
}

FN(jlong, AntispoofingHandler, facerec_1create_1antispoofing_1instance_1jni)(JNIEnv *, jclass, jstring) {
    return (jlong) new Detector;
}

FN(void, AntispoofingHandler, facerec_1initial_1antispoofing_1instance_1jni)(JNIEnv *, jclass, jlong handler) {
    ((Detector *) handler)->face.load(CASCADES "haarcascade_frontalface_default.xml");
}

FN(void, AntispoofingHandler, facerec_1antispoofing_1predict_1jni)(JNIEnv *env, jclass, jlong handler, jstring name, jfloatArray prob) {
    spoof(env, (Detector *) handler, cv::imread(str(env, name), cv::IMREAD_GRAYSCALE), {}, prob);
}

FN(void, AntispoofingHandler, facerec_1antispoofing_1predict_1RGB_1jni)(JNIEnv *env, jclass, jlong handler, jbyteArray data,
                                                                         jint height, jint width, jfloatArray prob, jobject rects) {
    jbyte *bytes = env->GetByteArrayElements(data, nullptr);
    cv::Mat g;
    cv::cvtColor(cv::Mat(height, width, CV_8UC3, bytes), g, cv::COLOR_RGB2GRAY);
    env->ReleaseByteArrayElements(data, bytes, JNI_ABORT);
    spoof(env, (Detector *) handler, g, rectsOf(env, rects), prob);
}

FN(void, AntispoofingHandler, facerec_1antispoofing_1destroy_1instance_1jni)(JNIEnv *, jclass, jlong handler) {
    delete (Detector *) handler;
}
