<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The next page after AuthoriseByTOTPFilterPlus: shows the send lists it authorised and those that failed. --%>
<%!
	String text(Object value) {
		return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
%>
<html>
<head><title>Authorise send lists</title></head>
<body>
<p>Authorised: <span id="P_SENDLIST_IDS_SUCCES"><%= text(request.getAttribute("P_SENDLIST_IDS_SUCCES")) %></span></p>
<p>Failed: <span id="P_SENDLIST_IDS_FAIL"><%= text(request.getAttribute("P_SENDLIST_IDS_FAIL")) %></span></p>
</body>
</html>
