/*
 * Native library of JarStarter: creates the class loader of the CAR files.
 * A CAR file is the three bytes CAR followed by a jar archive.
 */
#include <jni.h>
#include <stdio.h>

/**
 * Initiates the class loader.
 * @param pEnv JNI environment
 * @param objStarter the calling JarStarter
 * @param sClasspath CAR files separated by ;, possibly empty
 * @param bDebug prints each CAR file if set
 * @return a class loader of the CAR files with the system class loader as parent, or NULL with a pending exception
 */
JNIEXPORT jobject JNICALL Java_com_priralor_JarStarter_initClassLoader(JNIEnv *pEnv, jobject objStarter, jstring sClasspath, jboolean bDebug){
	jobjectArray arrPaths = NULL;
	jsize iCount = 0;
	jsize i;
	//split the list of CAR files
	if((*pEnv)->GetStringLength(pEnv, sClasspath)>0){
		jclass clsString = (*pEnv)->GetObjectClass(pEnv, sClasspath);
		jmethodID midSplit = (*pEnv)->GetMethodID(pEnv, clsString, "split", "(Ljava/lang/String;)[Ljava/lang/String;");
		arrPaths = (*pEnv)->CallObjectMethod(pEnv, sClasspath, midSplit, (*pEnv)->NewStringUTF(pEnv, ";"));
		if((*pEnv)->ExceptionCheck(pEnv))return NULL;
		iCount = (*pEnv)->GetArrayLength(pEnv, arrPaths);
	}
	jclass clsFile = (*pEnv)->FindClass(pEnv, "java/io/File");
	jmethodID midFile = (*pEnv)->GetMethodID(pEnv, clsFile, "<init>", "(Ljava/lang/String;)V");
	jmethodID midToUri = (*pEnv)->GetMethodID(pEnv, clsFile, "toURI", "()Ljava/net/URI;");
	jmethodID midToUrl = (*pEnv)->GetMethodID(pEnv, (*pEnv)->FindClass(pEnv, "java/net/URI"), "toURL", "()Ljava/net/URL;");
	jobjectArray arrUrls = (*pEnv)->NewObjectArray(pEnv, iCount, (*pEnv)->FindClass(pEnv, "java/net/URL"), NULL);
	//one URL a CAR file
	for(i=0;i<iCount;i++){
		jstring sPath = (*pEnv)->GetObjectArrayElement(pEnv, arrPaths, i);
		if(bDebug){
			const char *sChars = (*pEnv)->GetStringUTFChars(pEnv, sPath, NULL);
			printf("CAR file: %s\n", sChars);
			fflush(stdout);
			(*pEnv)->ReleaseStringUTFChars(pEnv, sPath, sChars);
		}
		jobject objUri = (*pEnv)->CallObjectMethod(pEnv, (*pEnv)->NewObject(pEnv, clsFile, midFile, sPath), midToUri);
		if((*pEnv)->ExceptionCheck(pEnv))return NULL;
		jobject objUrl = (*pEnv)->CallObjectMethod(pEnv, objUri, midToUrl);
		if((*pEnv)->ExceptionCheck(pEnv))return NULL;
		(*pEnv)->SetObjectArrayElement(pEnv, arrUrls, i, objUrl);
	}
	//the system class loader serves the ordinary class path
	jclass clsLoader = (*pEnv)->FindClass(pEnv, "java/lang/ClassLoader");
	jobject objParent = (*pEnv)->CallStaticObjectMethod(pEnv, clsLoader, (*pEnv)->GetStaticMethodID(pEnv, clsLoader, "getSystemClassLoader", "()Ljava/lang/ClassLoader;"));
	if((*pEnv)->ExceptionCheck(pEnv))return NULL;
	jclass clsUrlLoader = (*pEnv)->FindClass(pEnv, "java/net/URLClassLoader");
	return (*pEnv)->NewObject(pEnv, clsUrlLoader, (*pEnv)->GetMethodID(pEnv, clsUrlLoader, "<init>", "([Ljava/net/URL;Ljava/lang/ClassLoader;)V"), arrUrls, objParent);
}
