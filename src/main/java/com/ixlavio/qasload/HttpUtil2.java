/*
 * Sends blocking HTTP GET and POST requests through URLConnection and returns the response body as
 * text, or an empty string when the request fails before any line is read.
 */
package com.ixlavio.qasload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public final class HttpUtil2 {
	public static String sendGet(String url, String param) {
		String result = "";
		BufferedReader in = null;
		try {
			// param is appended after '?' as is, so it must already be URL-encoded; an empty param
			// leaves a trailing '?'.
			String urlNameString = url + "?" + param;
			URL realUrl = new URL(urlNameString);
			// 打开和URL之间的连接
			URLConnection connection = realUrl.openConnection();
			// 设置通用的请求属性
			connection.setConnectTimeout(1000);
			// Both timeouts are 1000 ms, so a slow server raises an exception that is caught
			// below, and the method returns whatever was read up to that point.
			connection.setReadTimeout(1000);
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windos NT 5.1; SV1)");
			// 建立实际的连接
			connection.connect();
			// 获取所有响应头字段
			Map<String, List<String>> map = connection.getHeaderFields();
			// 遍历所有的响应头字段
			for (String key : map.keySet()) {
				// Header fields are printed to standard output; for HTTP the status line appears
				// under a null key.
				System.out.println(key + "--->" + map.get(key));
			}
			// 定义 BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				// Each line gets a newline in front, so a body with lines a and b comes back as
				// "\na\nb": one leading newline and no trailing one.
				result += ("\n" + line);
			}
		} catch (Exception e) {
			System.out.println("SendGET Exception!!!");
			e.printStackTrace();
		}
		// 使用finally块来关闭输入流
		finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	
	public static String sendPost(String url, String param) {

		String result = "";
		PrintWriter out = null;
		BufferedReader in = null;
		try {
			URL realUrl = new URL(url);
			URLConnection connection = realUrl.openConnection();
			// 设置通用的请求属性
			connection.setConnectTimeout(3000);
			// The POST allows 3 s to connect and 10 s to read, longer than the GET.
			connection.setReadTimeout(10000);
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
			connection.setRequestProperty("Content-Type", "application/json");
			// 发送POST请求必须设置如下两行
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// PrintWriter and InputStreamReader both use the platform default charset for the JSON
			// body and for the reply.
			out = new PrintWriter(connection.getOutputStream());
			String jsonString = param;
			// 发送请求参数
			out.print(jsonString);
			// flush pushes the body out before getInputStream, which then reads the server's
			// reply.
			out.flush();
			// 定义BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				result += ("\n" + line);
			}
		} catch (Exception e) {
			System.out.println("Send POST Error!");
			e.printStackTrace();
		}
		// 使用finally块来关闭输出流、输入流
		finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
}
